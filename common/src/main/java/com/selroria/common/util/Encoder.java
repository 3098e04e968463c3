package com.selroria.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.HexFormat;

/**
 * Conversions between objects, text and bytes: Java serialisation, charsets
 * and hex.
 */
public final class Encoder {

    private Encoder() {
    }

    /**
     * @return the bytes of an object stream that the writer filled with the object
     */
    public static <T> byte[] encode(T object, ObjectWriter<? super T> writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            writer.write(out, object);
        }
        return bytes.toByteArray();
    }

    /**
     * @return what the reader reads from the object stream held in the bytes
     */
    public static Object decode(byte[] data, ObjectReader reader) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return reader.read(in);
        }
    }

    /**
     * @return the Java serialisation of the object; null for null
     */
    public static byte[] toBytes(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return encode(object, ObjectOutput::writeObject);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot serialise " + object.getClass().getName(), e);
        }
    }

    /**
     * @return the object whose Java serialisation the bytes hold
     */
    public static Object fromBytes(byte[] data) throws IOException {
        try {
            return decode(data, ObjectInput::readObject);
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in serialised data: " + e.getMessage(), e);
        }
    }

    /**
     * @param strict true: text the charset cannot encode raises an
     *        IllegalArgumentException; false: it is replaced
     * @return the encoded text; null for null
     */
    public static byte[] stringToBytes(String text, String charset, boolean strict) {
        if (text == null) {
            return null;
        }
        if (!strict) {
            return text.getBytes(Charset.forName(charset));
        }
        try {
            ByteBuffer buffer = Charset.forName(charset).newEncoder().encode(CharBuffer.wrap(text));
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Text not encodable in " + charset, e);
        }
    }

    /**
     * Decodes all the bytes; see {@link #bytesToString(byte[], int, int, String, boolean)}.
     */
    public static String bytesToString(byte[] data, String charset, boolean strict) {
        return data == null ? null : bytesToString(data, 0, data.length, charset, strict);
    }

    /**
     * @param strict true: bytes that are not valid in the charset raise an
     *        IllegalArgumentException; false: they are replaced
     * @return the decoded text; null for null
     */
    public static String bytesToString(byte[] data, int offset, int length, String charset, boolean strict) {
        if (data == null) {
            return null;
        }
        if (!strict) {
            return new String(data, offset, length, Charset.forName(charset));
        }
        try {
            return Charset.forName(charset).newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Bytes not valid in " + charset, e);
        }
    }

    /**
     * @return the bytes as lowercase hex digits; "null" for null
     */
    public static String bytesToHexString(byte[] data) {
        return data == null ? "null" : HexFormat.of().formatHex(data);
    }
}
