/*
 * Encrypts request parameter strings with a hybrid scheme. encryptParams Base64-encodes the text
 * and RC4-encrypts it under a fresh 21-character random key. It then RSA-encrypts that key and
 * returns the RSA Base64 followed directly by the RC4 Base64. The RSA public key comes from a
 * metadata value when one is set, otherwise from the embedded PEM constant, and
 * getPublicKeyFromPemFormat parses either one. md5 is a separate hex-digest helper, and
 * RandomString supplies the session keys.
 */
package com.veldavik.mobile.pplibrary.crypto;

import android.util.Base64;

import com.veldavik.mobile.pplibrary.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * These functions implement RSA + RC4 encryption of request parameters
 */
public class EncryptionUtil {
    /**
     * Fallback PEM key, used only when the metadata lookup returns null; its Base64 body is read
     * line by line between the markers.
     */
    private static final String publicKey =
            "-----BEGIN PUBLIC KEY-----\n"
                    + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQiHJvupfjET54ekme1jX8nMQo\n"
                    + "62w4G6TiJAl8w/3i5XTKu3b8ogc87yH2tOfxiEtac9xgIQSo+h3mf5ueC+QNvvts\n"
                    + "0l7IIJIj5ldpyKDufddS2lDbm6YsQOgcPaWfHLvEo5P7+uSLpJvkqg/lJVC8uSXX\n"
                    + "0CC0MjwWKiteQa7cSwIDAQAB\n"
                    + "-----END PUBLIC KEY-----";


    public static String encryptParams(String PostData) {
        return encryptParams(PostData, false);
    }

    /**
     * timingMode puts the elapsed milliseconds and " ms - " in front of the result; the public
     * overload always passes false. An RSA failure reaches the caller as IllegalStateException.
     */
    private static String encryptParams(String paramString, boolean timingMode) {
        String ePP = "";
        String retValue;

        Long tsLong = new Date().getTime();

        try {
            // If UTF-8 encoding fails, ePP stays empty, RC4 then yields an empty string, and only
            // the encrypted key is returned.
            ePP = Base64.encodeToString(paramString.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String rndString = RandomString.getRandomString(21);

        String sEncoded = RC4(rndString, ePP);

        // The RSA part is encoded with NO_WRAP, so it has no line breaks, while the RC4 part uses
        // DEFAULT and can contain them.
        String rsaEnc = RSAEncrypt(rndString);

        tsLong = new Date().getTime() - tsLong;

        if (timingMode) {
            retValue = tsLong + " ms - " + rsaEnc + sEncoded;
        } else {
            retValue = rsaEnc + sEncoded;
        }

        return retValue;
    }

    private static String RSAEncrypt(String str) {
        String returnedString = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            String serverKey = Utils.getMetaDataString("com.veldavik.mobile.pplibrary.SERVER_PUBLIC_KEY", null);
            // A metadata key is supplied as the bare Base64 body, so it is wrapped in the PEM
            // markers here and both sources go through the same parser.
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromPemFormat(serverKey == null ? publicKey : "-----BEGIN PUBLIC KEY-----\n" + serverKey + "\n-----END PUBLIC KEY-----"));
            byte[] bytes = cipher.doFinal(str.getBytes());
            returnedString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }

        return returnedString;
    }

    /**
     * RC4: the first two loops build the 256-entry state from the key characters, and the last
     * loop makes one keystream byte per plaintext char and XORs it in. Key must be non-empty,
     * because i % Key.length() divides by its length.
     */
    private static String RC4(String Key, String Plaintext) {
        int Sbox[] = new int[256];
        int i, j, temp, t, k;

        for (i = 0; i < 256; i++) {
            Sbox[i] = i;
        }
        j = 0;

        for (i = 0; i < 256; i++) {
            j = (j + Sbox[i] + Key.charAt(i % Key.length())) % 256;
            temp = Sbox[i];
            Sbox[i] = Sbox[j];
            Sbox[j] = temp;
        }
        i = 0;
        j = 0;

        String Ciphertext = "";

        for (k = 0; k < Plaintext.length(); k++) {
            i++;
            i %= 256;
            j = (j + Sbox[i]) % 256;
            temp = Sbox[i];
            Sbox[i] = Sbox[j];
            Sbox[j] = temp;

            t = (Sbox[i] + Sbox[j]) % 256;

            Ciphertext += Character.toString((char) (Plaintext.charAt(k) ^ Sbox[t]));
        }

        return Base64.encodeToString(Ciphertext.getBytes(), Base64.DEFAULT);
    }

    private static PublicKey getPublicKeyFromPemFormat(String pemEncodedKey) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(pemEncodedKey.getBytes("UTF-8"))));
        String temp;
        StringBuilder builder = new StringBuilder();
        // Skips lines until the BEGIN marker, then collects trimmed lines until END. Reaching the
        // end of input before either marker leaves temp null, which throws below.
        while ((temp = inputStream.readLine()) != null) {
            if (temp.contains("-----BEGIN PUBLIC KEY-----")) {
                while ((temp = inputStream.readLine()) != null) {
                    if (temp.contains("-----END PUBLIC KEY"))
                        break;
                    builder.append(temp.trim());
                }
                break;
            }
        }
        if (temp == null)
            throw new IOException("PUBLIC KEY not found");

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(builder.toString(), Base64.DEFAULT));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey publicK = kf.generatePublic(keySpec);
        return publicK;
    }

    /**
     * Returns the 32-character lowercase hex digest. Each byte is masked to 0..255 and padded to
     * two digits: byte -16 becomes 240, written "f0"; 10 becomes "a", padded to "0a". Returns an
     * empty string if MD5 is unavailable.
     */
    public static String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                String hs = Integer.toHexString(anArray & 0xFF);
                while (hs.length() < 2)
                    hs = "0" + hs;
                sb.append(hs);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // falls through to an empty result
        }
        return "";
    }

    public static class RandomString {
        private static final String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        private static final Random random = new SecureRandom();

        /**
         * Each character is drawn uniformly from the 62 symbols by SecureRandom; a length of zero
         * or less yields an empty string.
         */
        public static String getRandomString(int length) {
            String newString = "";

            for (int i = 0; i < length; i++) {
                newString += symbols.charAt(random.nextInt(symbols.length()));
            }

            return newString;
        }
    }
}
