/*
 * Serializes OID payloads to XML through the shared XStream connector and encodes that XML as
 * UTF-8 bytes, and fromBytes and fromXml do the reverse. Separately, pack frames a fixed header, a
 * length-prefixed key and a length-prefixed data block into one array. unpack reads them back in
 * the same order and rejects a wrong header or a bad length. toString turns an exception into a
 * readable message.
 */
package com.selroria.common.oid;

import com.selroria.common.util.Encoder;
import com.selroria.xstream.XStreamConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class OIDCodec {

	static String toXml(OIDPayload pl) {
		return XStreamConnector.getInstance().toXml(pl);
	}

	static byte[] toBytes(OIDPayload pl)  {
		String xml = toXml(pl);
		
		// A null XML string yields an empty array rather than null.
		return ( xml == null ? new byte[0] : Encoder.stringToBytes(xml, "UTF-8", true));
	}


	static OIDPayload fromBytes(byte[] data)  {
		return fromXml(Encoder.bytesToString(data, "UTF-8", true) );
	}
	
	static OIDPayload fromXml(String xml)   {
		return (OIDPayload)XStreamConnector.getInstance().fromXml(xml);
	}
	
    // Layout: header, key length, key, data length, data
    static byte[] pack(byte[] oidHeader, byte[] key, byte[] data) throws IOException {
        ByteArrayOutputStream dataStream = null;
        DataOutputStream outputStream = null;
        
        try
        {
        	dataStream = new ByteArrayOutputStream(); 
            outputStream = new DataOutputStream(dataStream);

            outputStream.write(oidHeader);
            
            // DataOutputStream writes each length as a 4-byte big-endian int, so a 4-byte header,
            // 3-byte key and 5-byte data give 4+4+3+4+5 = 20 bytes.
            outputStream.writeInt(key.length);
            outputStream.write(key);

            outputStream.writeInt(data.length);
            outputStream.write(data);

            outputStream.flush();

            return dataStream.toByteArray();
        } 
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static byte[][] unpack(byte[] oidHeader, byte[] messageBytes) throws IOException {
        ByteArrayInputStream packetStream = null;
        DataInputStream inputStream = null;
        // Slot 0 receives the key and slot 1 the data.
        byte[][] result = new byte[2][];

        try
        {
        	packetStream  = new ByteArrayInputStream(messageBytes);
        	inputStream = new DataInputStream(packetStream);
        	
        	
            byte[] testHeader = new byte[oidHeader.length];
            inputStream.read(testHeader);

            // A mismatch with the expected header aborts before any length is read.
            if (!Arrays.equals(oidHeader, testHeader)) {
                throw new IOException("Invalid header: " + Arrays.toString(testHeader));
            }
            int size = inputStream.readInt();
            // For a byte array stream, available() is the count of unread bytes, so a length
            // beyond it, or a zero or negative one, fails before allocating; an empty key is
            // therefore rejected.
            if (size <= 0 || size > inputStream.available())
                throw new IOException("Invalid key size: " + size);

            byte[] key = new byte[size];
            inputStream.readFully(key);
            result[0] = key;
            
            size = inputStream.readInt();
            // The same bounds apply to the data block, checked against what remains after the key.
            if (size <= 0 || size > inputStream.available())
                throw new IOException("Invalid data size: " + size);

            byte[] data = new byte[size];
            inputStream.readFully(data);
            result[1] = data;
            return result;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (packetStream != null) {
                try {
                	packetStream.close();
                } catch (IOException ignored) {
                }
                
            }
        }
	}

	public static String toString(Exception e) {
		String message;

		// The cause's message is used only when the exception's own message is null, then the
		// class name; an exception without a message whose cause says "timeout" returns "timeout".
		if (e.getMessage() == null && e.getCause() != null)
			message = e.getCause().getMessage();
		else
			message = e.getMessage();
		if (message == null)
			message = e.getClass().getName();
		return message ;
	}


}
