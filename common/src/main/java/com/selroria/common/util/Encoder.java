package com.selroria.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Conversions between objects, text and bytes: Java serialisation, charsets
 * and hex.
 */
public final class Encoder {

    /** The JDK packages whose classes serialised data may hold besides this library's and the DHT toolkit's. */
    private static final List<String> VALUE_PACKAGES = Arrays.asList("java.lang", "java.util", "java.net",
        "java.math", "java.time");

    /** The deepest nesting of objects that serialised data may hold. */
    private static final int MAX_DEPTH = 20;

    private Encoder() {
    }

    /**
     * @return the bytes of an object stream that the writer filled with the object
     */
    public static <T> byte[] encode(T object, ObjectWriter<? super T> writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes its buffered block data, so the returned
        // bytes are complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            writer.write(out, object);
        }
        return bytes.toByteArray();
    }

    /**
     * @return what the reader reads from the object stream held in the bytes, which may hold only
     *         the classes that {@link #classFilter} lets through
     */
    public static Object decode(byte[] data, ObjectReader reader) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The filter is set before the first read, because it has to be in place before any
            // object is read. The data length caps array sizes.
            in.setObjectInputFilter(classFilter(data.length));
            return reader.read(in);
        }
    }

    /**
     * Lets serialised data that other nodes sent hold only this library's and the DHT toolkit's
     * classes, the JDK's plain values and the given types, nested no deeper than MAX_DEPTH and with
     * no array longer than the data.
     *
     * @param dataSize the length of the serialised data
     */
    public static ObjectInputFilter classFilter(final int dataSize, final Class<?>... types) {
        return info -> {
            // arrayLength is -1 for non-arrays, so only arrays are limited by length. Each element
            // takes at least one byte, so a 10-byte stream cannot hold a 1000-element array. Depth
            // limits how deeply objects may nest.
            if (info.depth() > MAX_DEPTH || info.arrayLength() > dataSize) {
                return ObjectInputFilter.Status.REJECTED;
            }
            Class<?> type = info.serialClass();
            // When there is no class to check, the depth and length checks above have already
            // passed, and the decision is left open.
            if (type == null) {
                return ObjectInputFilter.Status.UNDECIDED;
            }
            // Judges an array by its element type, so String[][] is judged as String.
            while (type.isArray()) {
                type = type.getComponentType();
            }
            // an interface is only an array's element type here: each element is checked itself
            boolean known = type.isPrimitive() || type.isInterface() || type.getName().startsWith("com.selroria.")
                || type.getName().startsWith("ow.") || VALUE_PACKAGES.contains(type.getPackageName());
            // Subtypes of the given types are allowed too.
            for (Class<?> allowed : types) {
                known |= allowed.isAssignableFrom(type);
            }
            // Anything not listed is rejected rather than left undecided.
            return known ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        };
    }

    /**
     * @return the Java serialisation of the object; null for null
     */
    public static byte[] toBytes(Object object) {
        if (object == null) {
            return null;
        }
        try {
            // An IOException is rethrown unchecked, so callers need no try block.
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
            // Unknown classes become an IOException, so callers handle a single failure type.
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
        // The charset's replacement bytes stand in for characters it cannot encode.
        if (!strict) {
            return text.getBytes(Charset.forName(charset));
        }
        try {
            // A fresh encoder reports unmappable characters instead of replacing them.
            ByteBuffer buffer = Charset.forName(charset).newEncoder().encode(CharBuffer.wrap(text));
            // Copies only the encoded bytes; the buffer's backing array may be larger.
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
            // Invalid bytes are replaced with the replacement character.
            return new String(data, offset, length, Charset.forName(charset));
        }
        try {
            // A fresh decoder reports malformed input instead of replacing it.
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
