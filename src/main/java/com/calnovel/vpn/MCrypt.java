package com.calnovel.vpn;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the fields that the service's API sends encrypted: AES-128/CBC/PKCS5 with the key and
 * IV below, the cipher text carried as hex.
 */
public class MCrypt {
    private static final String KEY = "k7Qw2Rz9Lm4Xp1Vb";
    private static final String IV = "h3Tn8Jd5Gc0Ys6Ue";

    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher.doFinal(hexToBytes(code));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
