/*
 * Provides a singleton for symmetric data encryption and RSA key wrapping. encrypt and decrypt
 * both derive the AES key through dataKey, so the same key bytes must be passed to both. The
 * random IV travels in the first 16 bytes of the output, so decrypt needs no other input.
 * encryptKey and decryptKey both go through rsa, which parses the PKCS#8 key on every call.
 */
package com.selroria.common.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.selroria.common.util.RandomUtil;

/**
 * Encrypts data with AES (CBC, random IV put before the cipher text; the AES
 * key is the SHA-256 hash of the given key bytes) and encrypts keys with RSA
 * under a PKCS#8 private key.
 */
public final class CryptoEngine {

    private static final String DATA_CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_CIPHER = "RSA/ECB/PKCS1Padding";
    /**
     * Matches the AES block size; encrypt writes exactly this many leading bytes and decrypt reads
     * them back.
     */
    private static final int IV_LENGTH = 16;

    private static final CryptoEngine instance = new CryptoEngine();

    private CryptoEngine() {
    }

    public static CryptoEngine getInstance() {
        return instance;
    }

    /**
     * @return a new random 128-bit AES key
     */
    public Key generateKey() throws CipherException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The generated key's bytes are later hashed by dataKey, so the cipher actually runs
            // with a 256-bit key derived from them.
            generator.init(128);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new CipherException("Cannot generate key", e);
        }
    }

    public byte[] encrypt(byte[] data, byte[] key) throws CipherException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call makes two encryptions of the same data under the same key differ.
        RandomUtil.RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(DATA_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, dataKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // The output is the IV followed by the cipher text: 20 bytes of data pad to 32, giving
            // 16 + 32 = 48 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CipherException("Cannot encrypt", e);
        }
    }

    public byte[] decrypt(byte[] data, byte[] key) throws CipherException {
        // Anything shorter cannot even hold the IV, so it is rejected before any cipher work.
        if (data.length < IV_LENGTH) {
            throw new CipherException("Encrypted data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(DATA_CIPHER);
            // The IV is taken from the first 16 bytes and only the remainder is decrypted, undoing
            // the layout that encrypt builds.
            cipher.init(Cipher.DECRYPT_MODE, dataKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CipherException("Cannot decrypt", e);
        }
    }

    /**
     * Encrypts the key with the private key; the owner of the public key
     * decrypts it.
     */
    public byte[] encryptKey(byte[] privateKey, byte[] key) throws CipherException {
        return rsa(Cipher.ENCRYPT_MODE, privateKey, key);
    }

    /**
     * Decrypts a key that was encrypted with the public key of this private key.
     */
    public byte[] decryptKey(byte[] privateKey, byte[] encryptedKey) throws CipherException {
        return rsa(Cipher.DECRYPT_MODE, privateKey, encryptedKey);
    }

    private static byte[] rsa(int mode, byte[] privateKey, byte[] data) {
        try {
            // The private key must be PKCS#8 encoded; a malformed key surfaces as CipherException,
            // like any cipher failure.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            Cipher cipher = Cipher.getInstance(KEY_CIPHER);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CipherException("RSA key operation failed", e);
        }
    }

    /**
     * Hashing lets any key length work: a 16-byte or a 100-byte input both become a 32-byte AES
     * key.
     */
    private static SecretKeySpec dataKey(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
