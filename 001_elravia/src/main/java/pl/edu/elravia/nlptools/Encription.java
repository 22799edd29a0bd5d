/*
 * Turns a file id into a URL-safe string and back with AES-GCM: encrypt prepends a random 12-byte
 * IV to the ciphertext and its 128-bit tag and Base64url-encodes them without padding, and decrypt
 * splits that layout apart. An altered or foreign string fails the tag check in doFinal and throws
 * instead of yielding a wrong id.
 */
package pl.edu.elravia.nlptools;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, URL-safe coding of file ids (AES-GCM, so an id it did not make fails to decode).
 */
public class Encription {

    private static final SecretKeySpec KEY = new SecretKeySpec("nlpengine-fileid".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int IV_LENGTH = 12;

    public static String encrypt(String id) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call, so the same id encodes differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
        byte[] coded = cipher.doFinal(id.getBytes(StandardCharsets.UTF_8));
        // For a 19-character ASCII id this is 12 + 19 + 16 = 47 bytes, which encodes to 63
        // characters.
        byte[] out = ByteBuffer.allocate(iv.length + coded.length).put(iv).put(coded).array();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    public static String decrypt(String text) throws Exception {
        byte[] in = Base64.getUrlDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
