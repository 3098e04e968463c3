package com.selroria.common.oid;

import com.selroria.common.nodeid.UnifiedID;

import org.apache.log4j.Logger;

public class OIDUtil {

private static Logger logger = Logger.getLogger(OIDUtil.class);

/**
 * Creates a OID for the specified id.
 * 
 * @param id
 * 
 * @return Created OID for the specified id
 */
public static String generateOpenId(String id)
{
    logger.info("Generating OpenID for ID: " + id);
    if (isIdentityUrl(id))
    {
        id = buildIdentityPath(id);
    }

    return "http://openid.example/id/" + id;
}

/**
 * Returns true if the specified identity is identity:// style URL.
 * 
 * @param idString
 * 
 * @return true if identity:// style URL, false otherwise
 */
public static boolean isIdentityUrl(String idString)
{
    boolean isIdentity = false;
    if (idString.startsWith("identity://"))
    {
        isIdentity = true;
    }

    return isIdentity;
}

/**
 * Returns a unified ID path.
 * 
 * @param id
 * 
 * @return unified ID path
 */
private static String buildIdentityPath(String id)
{
    String hashForId = UnifiedID.hashOf(id).toIdString();
    // Hashes hashForId followed by id, giving "<hashForId>/<hashOfhash>".
    String hashOfhash = UnifiedID.hashOf(hashForId + id).toIdString();

    return hashForId + "/" + hashOfhash;
}

}
