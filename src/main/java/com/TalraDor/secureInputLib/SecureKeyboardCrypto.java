/*
 * The DH key pair is made with generateDHKeyPair, and its encoded public key goes to the peer. The
 * peer's bytes come back through generateDHPublicKey, and generateDHSecretKey combines them with
 * the local private key into the AES key that encrypt and decrypt then share. Key-agreement
 * methods wrap failures in RuntimeException, while the cipher methods throw the checked
 * CryptoException. One SecureRandom per instance feeds both key generation and the IVs.
 */
package com.TalraDor.secureInputLib;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key agreement and cipher shared by the keyboard and the editor. Both sides use the same fixed
 * DH group (RFC 3526, 2048-bit MODP group 14), so only public keys travel. The AES key is the
 * SHA-256 of the shared secret; text travels as Base64 of IV || AES-GCM ciphertext.
 */
public class SecureKeyboardCrypto {

    /**
     * Both sides must use the identical P and G, or their computed shared secrets differ.
     */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
            + "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
            + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA4836"
            + "1C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804"
            + "F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6"
            + "955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    /**
     * The first 12 bytes of every message are the IV, and decrypt splits them off at this offset.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag. For example, "abc" encrypts to 12 + 3 + 16 = 31 bytes, which is
     * 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    public static class CryptoException extends Exception {
        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public KeyPair generateDHKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(new DHParameterSpec(P, G), random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("DH key pair generation failed", e);
        }
    }

    /** Rebuilds a public key from its X.509 encoding (PublicKey.getEncoded()). */
    public PublicKey generateDHPublicKey(byte[] encoded) {
        // The input must be the X.509 SubjectPublicKeyInfo bytes that getEncoded produces.
        // Malformed bytes surface as RuntimeException.
        try {
            return KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new RuntimeException("invalid DH public key", e);
        }
    }

    public SecretKey generateDHSecretKey(PrivateKey privateKey, PublicKey remotePublicKey) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(privateKey);
            agreement.doPhase(remotePublicKey, true);
            // Providers differ on leading zeros: hash the secret at the prime's full length.
            byte[] secret = new BigInteger(1, agreement.generateSecret()).toByteArray();
            // For the 2048-bit prime this is (2048 + 7) / 8 = 256 bytes.
            int length = (P.bitLength() + 7) / 8;
            byte[] padded = new byte[length];
            int copy = Math.min(secret.length, length);
            // The secret is right-aligned into 256 bytes. A 257-byte array loses its sign byte,
            // and a 255-byte one gets padded[0] = 0.
            System.arraycopy(secret, secret.length - copy, padded, length - copy, copy);
            // SHA-256 yields 32 bytes, so the result is an AES-256 key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(padded);
            return new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            throw new RuntimeException("DH key agreement failed", e);
        }
    }

    public String encrypt(SecretKey key, String plainText) throws CryptoException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV is drawn on each call, because GCM must never reuse an IV with the
            // same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            // NO_WRAP keeps the text on one line. decrypt's DEFAULT flag also accepts it.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("encryption failed", e);
        }
    }

    /** Fails (CryptoException) on a wrong key or altered text: GCM checks the tag. */
    public String decrypt(SecretKey key, String encryptedText) throws CryptoException {
        try {
            byte[] in = Base64.decode(encryptedText, Base64.DEFAULT);
            // Input shorter than the IV is rejected here. Input with an IV but a short or wrong
            // tag fails in doFinal instead.
            if (in.length < IV_LENGTH) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(in, IV_LENGTH)));
            // Only the bytes after the IV are decrypted. doFinal verifies the tag before returning
            // any plaintext.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException("decryption failed", e);
        }
    }
}
