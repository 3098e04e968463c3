/*
 * Checks that a DHT address is backed by its owner's certificate, and builds the canonical address
 * string that signature covers. validate runs its checks in order: certificate present, parseable,
 * not expired, verifiable by CertificateUtil, subject name equal to the node id string, and
 * signature over addressBytes valid; the first failure throws DHTAddressValidateException.
 * encryptForAddress and validate share addressBytes, so both sides must encode an address
 * identically.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.certificate.CertificateUtil;
import com.selroria.common.crypto.CipherException;
import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.CryptoEngine;
import com.selroria.common.crypto.InvalidCertificateException;
import com.selroria.common.dht.DHTAddressValidateException;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.Encoder;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Vets addresses for authenticity.  Node IDs and Addresses must be signed
 * with the senders identity private key or the address is not to be trusted.
 */
public final class AddressValidator {
    private static final Logger logger = Logger.getLogger(AddressValidator.class);

    /**
     * Returns null if the address, its ID or its network address is null; the network part uses
     * toString, so it can differ from the addressBytes form.
     */
    public static String formatAddress(IDHTPeerAddress address) {
        if (address == null || address.getID() == null || address.getNetworkAddress() == null) {
            return null;
        }
        return new StringBuilder(String.valueOf(address.getID().toIdString())).append(":/").append(address.getNetworkAddress().toString()).toString();
    }

    /**
     * Hands the body and the canonical address bytes to CryptoEngine.encrypt.
     */
    public static byte[] encryptForAddress(byte[] body, IDHTAddress address) {
        return CryptoEngine.getInstance().encrypt(body, addressBytes(address));
    }

    /**
     * A not-yet-valid certificate is accepted and only logged at debug level, while an expired one
     * is rejected. The subject name is extracted before any check, and parse or verification
     * failures are rethrown as DHTAddressValidateException.
     */
    public static void validate(IDHTAddress address) {
        assert (address != null);

        UnifiedID id = address.getID();

        if (address.getCertificate() == null) {
            throw new DHTAddressValidateException("Null certificate: " + address);
        }

        X509Certificate cert;
        try {
            cert = CertificateService.getInstance().parse(address.getCertificate());
        }
        catch (CipherException ex) {
            throw new DHTAddressValidateException("Invalid certificate for " + address + ": " + ex.getMessage());
        }

        String subjectName = DhtNode.extractNodeName(address.getCertificate());

        try {
            cert.checkValidity();
        }
        catch (CertificateExpiredException ex) {
            throw new DHTAddressValidateException("Certificate has expired for " + address + ": " + ex.getMessage());
        }
        catch (CertificateNotYetValidException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Accept node id certificate not yet valid: " +
                             CertificateUtil.describe(cert));
            }
        }

        /** check that the certificate can be verified. */
        try {
            CertificateUtil.verifyTrusted(cert);
        }
        catch (Exception ex) {
            throw new DHTAddressValidateException("Certificate cannot be verified.", ex);
        }

        /** see if the common name of the subject matches the address's node id */
        if (!id.toIdString().equals(subjectName)) {
            throw new DHTAddressValidateException("Certificate does not match node id");
        }

        try {
            /** see if the signature verifies the node id and address */
            if (!CertificateService.getInstance().verify(address.getCertificate(),
                                                addressBytes(address),
                                                address.getSignature(), true)) {
                throw new DHTAddressValidateException("Node id and address not signed by owner of Certificate");
            }
        }
        catch (InvalidCertificateException e) {
            throw new DHTAddressValidateException("Node ID certificate is invalid");
        }
    }

    /**
     * Builds the signed form ID:/host:port in UTF-8; for example ID string N, host H and port 4000
     * give N:/H:4000. Encryption and signature checks both use it, so changing the format breaks
     * existing signatures.
     */
    static byte[] addressBytes(IDHTAddress address) {
        return Encoder.stringToBytes(address.getID().toIdString() + ":/" +
                                     address.getNetworkAddress().getHostAddress() + ":" +
                                     address.getNetworkAddress().getPort(), "UTF-8", true);
    }
}
