package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.util.Encoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the IDHTItem interface.
 * 
 * An item carries a type, a timestamp, an identifier, a certificate, a content and a signature.
 */
public class DHTItem implements IDHTItem
{
	/**
	 * Kept fixed so that serialized items still deserialize while the fields stay compatible.
	 */
	private static final long	serialVersionUID	= 7804078898521848439L;
	private byte				type;
	private long				timestamp;
	private byte[]				identifier;
	private byte[]				certificate;
	private byte[]				content;
	private byte[]				signature;

	public byte getType()
	{
		return type;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public byte[] getIdentifier()
	{
		return identifier;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public byte[] getContent()
	{
		return content;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setType(byte type)
	{
		this.type = type;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setIdentifier(byte[] identifier)
	{
		this.identifier = identifier;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	/**
	 * This exact sequence is what gets signed and verified. Changing its order or its 9-byte
	 * header breaks the match with every existing signature. Null parts are skipped, not replaced
	 * by empty arrays. The signature itself is never part of the sequence.
	 */
	public List getChunks()
	{
		List list = new ArrayList(4);

		// First chunk: one type byte followed by the 8-byte timestamp
		byte [] aux = new byte[9];
		aux[0] = type;
		// ByteBuffer writes big-endian by default. For example, type 1 with timestamp 1000 gives
		// the bytes 1,0,0,0,0,0,0,3,-24.
		writeTimestamp(timestamp,aux,1);
		
		list.add(aux);

		if(identifier != null) list.add(identifier);
		if(certificate != null)  list.add(certificate);
		if(content != null)  list.add(content);

		return list;
	}

	public boolean equals(Object obj)
	{
		/*
		 * Two DHTItem are the same if their identifier is the same AND their type is the same;
		 * without an identifier, only a missing identifier on the other item counts
		 */
		if(obj == null || !(obj instanceof IDHTItem)) return false;

		if (identifier == null)
		{
			return ((IDHTItem)obj).getIdentifier()==null;
		}

		return (type == ((IDHTItem)obj).getType() && Arrays.equals(identifier, ((IDHTItem)obj).getIdentifier()));
	}

	public int hashCode()
	{
		// consistent with equals: type and identifier, or nothing without an identifier
		return identifier == null ? 0 : 31 * type + Arrays.hashCode(identifier);
	}


	/**
	 * The identifier is shown as hex. The certificate, content and signature are left out.
	 */
	public String toString()
	{
		return getClass().getSimpleName() + "{" + type + "," +timestamp +"," +  Encoder.bytesToHexString(identifier) + "}";
	}

	/**
	 * Writes exactly 8 bytes starting at offset. The buffer must hold offset+8 bytes, or wrap
	 * throws.
	 */
	private static void writeTimestamp(long time, byte [] buffer, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, 8);
		bb.putLong(time);
	}
}
