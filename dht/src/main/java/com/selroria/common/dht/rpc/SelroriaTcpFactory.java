/*
 * Produces started PeerConnection receivers for the overlay layer and builds its address objects.
 * State set before a receiver is requested is read when it is created: au resolves the local bind
 * address, and setDhtNode supplies the node whose local pair the connection uses, so a null node
 * fails inside the PeerConnection constructor. The collector address is kept apart and replaced
 * through c.
 */
package com.selroria.common.dht.rpc;

import com.selroria.common.dht.NodeInfo;
import com.selroria.common.dht.owplus.OwPlusReceiver;

import java.net.InetAddress;

import lombok.SneakyThrows;

import ow.a.b_2;
import ow.a.c_2;
import ow.a.d_2;

/**
 * This factory gives a {@link com.selroria.common.dht.owplus.OwPlusReceiver} instance capable of one
 * way message oriented transportation.
 */
public class SelroriaTcpFactory extends c_2 {
  private static final String NAME = "SelroriaTCP";

  private InetAddress localAddress = null;

  private d_2 collectorAddress = null;

  private NodeInfo dhtNode;

  public SelroriaTcpFactory() {
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public b_2 fJ() {
    b_2 config = new b_2();
    // The default config sets F to 120000, that is 30000 * 4.
    config.F(30000 * 4);
    return config;
  }

  @Override
  public OwPlusReceiver a(b_2 config, int listeningPort) {
    PeerConnection conn = new PeerConnection(localAddress, listeningPort, config, dhtNode, dt(), createTracker(config));
    conn.start();
    return conn;
  }

  private ow.a.b.b createTracker(b_2 config) {
    // config.da() picks the tracker: true builds ow.a.b.d from the config, false builds ow.a.b.c
    // with no config.
    if (config.da()) {
      return new ow.a.b.d(config);
    }
    return new ow.a.b.c();
  }

  public ow.a.c.a createHostAddress(String address, int port) {
    return new ow.a.c.a(address, port);
  }

  @SneakyThrows
  public ow.a.c.a createNameAddress(String hostAndPort) {
    return new ow.a.c.a(hostAndPort);
  }

  public ow.a.c.a createPortAddress(int port) {
    return new ow.a.c.a(port);
  }

  @Override
  public d_2 fK() {
    return collectorAddress;
  }

  @Override
  public d_2 c(d_2 address) {
    d_2 swap;
    // Swap under the lock so two concurrent replacements each get back a distinct previous address;
    // reads in fK are not locked.
    synchronized (this) {
      swap = this.collectorAddress;
      this.collectorAddress = address;
    }
    return swap;
  }

  @SneakyThrows
  public void au(String localAddress) {
    // Resolves a host name or literal through InetAddress.getByName; a lookup failure is rethrown
    // unchecked by @SneakyThrows.
    this.localAddress = InetAddress.getByName(localAddress);
  }

  public void setDhtNode(NodeInfo dhtNode) {
    this.dhtNode = dhtNode;
  }

  /**
   * V, av and g only delegate to the matching create methods.
   */
  @Override
  public d_2 V(int port) {
    return createPortAddress(port);
  }

  @Override
  public d_2 av(String hostAndPort) {
    return createNameAddress(hostAndPort);
  }

  @Override
  public d_2 g(String address, int port) {
    return createHostAddress(address, port);
  }
}
