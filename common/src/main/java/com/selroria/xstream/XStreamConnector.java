package com.selroria.xstream;

import com.thoughtworks.xstream.XStream;

/**
 * The process-wide XStream instance that writes the library's payload beans
 * as XML and reads them back; it reads only the product's own types and
 * XStream's default ones.
 */
public final class XStreamConnector {

    private static final XStreamConnector instance = new XStreamConnector();

    private final XStream xstream = new XStream();

    private XStreamConnector() {
        // Adds com.selroria and all its sub-packages to XStream's allowed types.
        xstream.allowTypesByWildcard(new String[] { "com.selroria.**" });
    }

    public static XStreamConnector getInstance() {
        return instance;
    }

    public String toXml(Object object) {
        return xstream.toXML(object);
    }

    /**
     * fromXML throws for types outside the allowed set.
     */
    public Object fromXml(String xml) {
        return xstream.fromXML(xml);
    }
}
