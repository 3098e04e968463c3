package com.selroria.common.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selroria.common.nodeid.UnifiedID;

import org.junit.Test;

/** OpenID URLs for a plain id and for an identity:// id. */
public class OIDUtilTest {

    @Test
    public void generateOpenIdForPlainAndIdentityIds() {
        // A plain id goes under the id path unchanged.
        assertFalse(OIDUtil.isIdentityUrl("alice"));
        assertEquals("http://openid.example/id/alice", OIDUtil.generateOpenId("alice"));

        String id = "identity://alice";
        assertTrue(OIDUtil.isIdentityUrl(id));
        String hash = UnifiedID.hashOf(id).toIdString();
        assertEquals("http://openid.example/id/" + hash + "/" + UnifiedID.hashOf(hash + id).toIdString(),
            OIDUtil.generateOpenId(id));
    }
}
