package com.atlassian.bamboo.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.util.Base64;

/**
 * Stand-in for the build server's password encrypter: AES with a key built into the server.
 * The encrypted form is Base64 text.
 */
public class StringEncrypter {
    private static final SecretKeySpec KEY = new SecretKeySpec("bamboo-stand-in!".getBytes(), "AES");

    public String encrypt(String text) throws EncryptionException {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public String decrypt(String encrypted) throws EncryptionException {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
