package com.selroria.common.oid;

/**
 * Marker interface for OID payload element.
 */
public interface OIDPayload
{
    /* Marker interface */
}
