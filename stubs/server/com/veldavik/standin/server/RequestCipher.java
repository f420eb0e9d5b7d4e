// Stand-in for the app's backend: decrypts the "chloe" form field the app's EncryptionUtil builds, with
// the stand-in's own RSA key pair (data/server_private_key.txt, base64 PKCS#8; the public half, base64
// X.509, goes into the app's manifest meta-data com.veldavik.mobile.pplibrary.SERVER_PUBLIC_KEY).
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

final class RequestCipher {
    private final RSAPrivateCrtKey privateKey;
    private final int rsaPartLength;

    RequestCipher(File privateKeyFile) throws IOException {
        try {
            StringBuilder base64 = new StringBuilder();
            for (String line : Files.readAllLines(privateKeyFile.toPath(), StandardCharsets.US_ASCII))
                if (!line.startsWith("#"))
                    base64.append(line.trim());
            privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64.toString())));
        } catch (Exception e) {
            throw new IOException("cannot read " + privateKeyFile, e);
        }
        // The app sends Base64.NO_WRAP of the RSA block first: 172 chars for a 1024-bit key.
        int modulusBytes = (privateKey.getModulus().bitLength() + 7) / 8;
        rsaPartLength = 4 * ((modulusBytes + 2) / 3);
    }

    /**
     * chloe = base64(RSA(key)) + base64(UTF-8 of RC4(key, base64(UTF-8 JSON))), the RC4 run char by char;
     * returns the JSON text.
     */
    String decrypt(String chloe) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        String key = new String(rsa.doFinal(Base64.getDecoder().decode(chloe.substring(0, rsaPartLength))),
                StandardCharsets.UTF_8);
        String rc4Chars = new String(Base64.getMimeDecoder().decode(chloe.substring(rsaPartLength)),
                StandardCharsets.UTF_8);
        String base64Json = rc4(key, rc4Chars);
        return new String(Base64.getMimeDecoder().decode(base64Json), StandardCharsets.UTF_8);
    }

    private static String rc4(String key, String text) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + key.charAt(i % key.length())) % 256;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int k = 0, i = 0, j = 0; k < text.length(); k++) {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out.append((char) (text.charAt(k) ^ s[(s[i] + s[j]) % 256]));
        }
        return out.toString();
    }
}
