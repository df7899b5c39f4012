/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, giving and taking Base64
 * text. Each call derives the key again from a static password and salt through PBKDF2 with
 * HMAC-SHA1. Because that pair is shared, setKeys must run before encrypt or decrypt so both sides
 * use the same key. The IV is the bytes of a constant string and is the same for every message.
 */
package com.valtavel.hextools.Helper;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class HexEncryption {
    private static String plainText = "YOUR_KEY_PASSWORD";
    private static String AESSalt = "YOUR_KEY_SALT";
    private static final String initializationVector = "8119745113154120";
    private static final String secretKeyInstance = "PBKDF2WithHmacSHA1";
    private static final String cypherInstance = "AES/CBC/PKCS5Padding";
    private static final int keySize = 128;
    private static final int pswdIterations = 10;

    /**
     * Replaces the static password and salt for all later calls in the process.
     */
    public static void setKeys(String myKey,String salt){
        plainText = myKey;
        AESSalt = salt;
    }

    public static String encrypt(String src) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(getRaw(plainText, AESSalt), "AES");
        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));
        byte[] encrypted = cipher.doFinal(src.getBytes());
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String src) throws Exception {
        // Input must be Base64 of ciphertext made with the same password, salt and IV. With a
        // different key, doFinal fails or yields different text.
        byte[] raw = Base64.decode(src, Base64.DEFAULT);
        SecretKeySpec skeySpec = new SecretKeySpec(getRaw(plainText, AESSalt), "AES");
        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));
        byte[] originalBytes = cipher.doFinal(raw);
        String originalString = new String(originalBytes,"UTF-8");
        return originalString;
    }

    private static byte[] getRaw(String plainText, String encryptionKey) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyInstance);
            // The salt's bytes, the iteration count and keySize shape the key, and the 128-bit
            // result makes this AES-128.
            KeySpec spec = new PBEKeySpec(plainText.toCharArray(),
                    encryptionKey.getBytes(), pswdIterations, keySize);
            SecretKey secretKey = factory.generateSecret(spec);
            return secretKey.getEncoded();
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An empty array makes SecretKeySpec throw IllegalArgumentException, so encrypt and
        // decrypt fail instead of running with this result.
        return new byte[]{};
    }
}
