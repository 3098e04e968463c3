/*
 * Wires one node's messaging endpoint. A dispatcher bound to the node's local pair gets every
 * message the connection reads, and a sender writes through the shared reactor. A validator
 * registered with the factory checks incoming signatures against this object's signature. Handlers
 * added here are passed straight to the dispatcher. Build the object fully in the constructor,
 * then call start, which starts the connection before the reactor; stop shuts them down in the
 * same order.
 */
package com.selroria.common.dht.rpc;

import com.selroria.common.dht.NodeInfo;
import com.selroria.common.dht.owplus.OwPlusReceiver;
import com.selroria.common.nio.NioConnection;
import com.selroria.common.nio.NioFactory;
import com.selroria.common.nio.NioReactor;

import java.net.InetAddress;

import org.apache.log4j.Logger;

import ow.a.b_2;
import ow.a.d_2;
import ow.a.i;
import ow.a.l;

/**
 * 
 * Peer connection
 * 
 */
public class PeerConnection implements OwPlusReceiver {
  final static Logger logger = Logger.getLogger(PeerConnection.class);

  protected final b_2 config;

  protected final byte[] signature;

  private NodeInfo node;

  private final NioReactor reactor;

  private final i sender;

  private final NioConnection connection;

  private final MessageDispatcher dispatcher;

  /**
   * Since it's a TCP factory, it needs a host address to perform its
   * initialization.
   * 
   * @param localAddress
   */
  public PeerConnection(InetAddress localAddress, int port, b_2 config, NodeInfo myNode, byte[] signature,
      ow.a.b.b policy) {
    this.config = config;
    this.signature = signature;
    this.node = myNode;

    // myNode must be non-null; its local pair becomes the ID the dispatcher compares incoming
    // destinations against.
    this.dispatcher = new MessageDispatcher(this.node.getLocalPair());

    final NioFactory factory = NioFactory.getInstance();
    this.reactor = factory.getReactor();
    // The sender signs outgoing messages with the same signature the validator checks incoming
    // signatures against.
    this.sender = new MessageSender(reactor, this.signature, policy);
    this.connection = factory.createConnection(localAddress, port);
    this.connection.setProcessor(this.dispatcher);

    // Each new instance adds one more validator to the factory-wide registry.
    factory.getValidatorRegistry().register(new MessageValidator(this));
  }

  /**
   * 
   * @see com.selroria.common.dht.owplus.OwPlusReceiver#getLocalPeer()
   */
  public d_2 getLocalPeer() {
    return this.node.getLocalPair().getNetworkAddress();
  }

  public void addHandler(l listener) {
       this.dispatcher.addHandler(listener);
  }

  public void removeHandler(l listener) {
       this.dispatcher.removeHandler(listener);
  }

  public void start() {
    this.connection.start();
    this.reactor.start();
  }

  /**
   * Returns the same sender for the whole life of this object.
   */
  public i getSender() {
    return this.sender;
  }

  public void stop() {
    this.connection.stop();
    this.reactor.stop();
  }

}
