/*
 * Encrypts and decrypts strings with AES-CBC under one stored 128-bit key, which is kept in
 * preferences after passing through StringCipher2. The ciphertext is the Base64 of a random
 * 16-byte IV followed by the cipher output, and decrypt splits it the same way. On any failure
 * both methods return their input unchanged.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;
import android.util.Base64;

import com.ixmevo.eyesup.preferences.PreferenceStore;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

public final class StringCipher {

    public static final StringCipher instance = new StringCipher();
    private static final int IV_LENGTH = 16;
    /**
     * Shared source of the random IV bytes for each call.
     */
    private static final SecureRandom random = new SecureRandom();

    private StringCipher() {
    }

    private final SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey key = keyGenerator.generateKey();
        return key;
    }

    private final SecretKey getOrCreateKey(Context context) throws NoSuchAlgorithmException {
        // An empty stored value means there is no key yet, so the first call generates, encodes
        // and stores one and later calls read it back.
        String keyString = PreferenceStore.INSTANCE.getString2(context,"signup_description_name", "");
        SecretKey key;
        if (keyString.length() > 0) {
            // The stored key is itself encoded and has to be decoded first
            byte[] bytes = Base64.decode(StringCipher2.INSTANCE.decrypt(keyString), Base64.DEFAULT);
            key = new SecretKeySpec(bytes, "AES");
        } else {
            key = instance.generateKey();
            keyString = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
            keyString = StringCipher2.INSTANCE.encrypt(keyString);
            PreferenceStore.INSTANCE.putString(context, "signup_description_name", keyString);
        }

        return key;
    }

    public final String encrypt(Context context, String data) {
        String result;
        try {
            SecretKey key = this.getOrCreateKey(context);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // Mode 1 is Cipher.ENCRYPT_MODE. A fresh IV on each call makes equal inputs encrypt
            // differently.
            cipher.init(1, key, new IvParameterSpec(iv));
            byte[] dataBytes = data.getBytes(Charsets.UTF_8);
            byte[] encryptedBytes = cipher.doFinal(dataBytes);
            // For example, a 5-byte string pads to one 16-byte block, so combined is 16 + 16 = 32
            // bytes before Base64.
            byte[] combined = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, combined, iv.length, encryptedBytes.length);
            result = Base64.encodeToString(combined, Base64.DEFAULT);
            return result;
        } catch (Exception e) {
            return data;
        }

    }

    public final String decrypt(Context context, String data) {
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Input that is not valid Base64 is treated as plain text and returned as is.
            return data;
        }

        try {
            SecretKey key = this.getOrCreateKey(context);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Data no longer than the IV cannot hold ciphertext.
            if (bytes.length <= IV_LENGTH) {
                return data;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the first 16 bytes are the IV that encrypt wrote.
            cipher.init(2, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            byte[] decryptedBytes = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(decryptedBytes, Charsets.UTF_8);
        } catch (Exception e) {
            // A wrong key or bad padding ends here and returns the input as is.
            return data;
        }
    }
}
