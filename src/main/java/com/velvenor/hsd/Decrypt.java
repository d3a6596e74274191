/*
 * Builds an AES-CBC decrypting stream whose 16-byte key is read once, in the constructor, from a
 * URL or a local file. init must be called with the hex IV before wrapInputStream. It may be
 * called again to get a fresh cipher for the next IV, while the key is reused. Cipher setup
 * failures in init surface as the unchecked CryptoException, while key loading passes IOException
 * through.
 */
package com.velvenor.hsd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Decrypt {

	private byte[] key;
	private SecretKey secretKey;
    private Cipher cipher;

	public Decrypt(String uri) throws IOException {
        key = loadKey(uri);
        try {
            secretKey = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    // Turns a hex IV string into its 16 low-order bytes, most significant first
private static byte[] unpackHexString(String iv) {
        // The IV must be plain hex digits, because a "0x" prefix makes the BigInteger constructor
        // throw. For example, "1a" yields fifteen zero bytes followed by 0x1a, and any bits above
        // 128 are dropped.
        byte[] result = new byte[16];

        BigInteger bi = new BigInteger(iv, 16);
        BigInteger mask = new BigInteger("ff", 16);

        for (int i = 0; i < 16; i++) {
            BigInteger tmp = bi.shiftRight(i * 8);
            result[15 - i] = tmp.and(mask).byteValue();
        }

        return result;
    }
    public void init(String iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException {
        try {
            // Both branches build a new cipher, so every call discards the previous state and
            // restarts decryption with the given IV.
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(unpackHexString(iv)));
            } else {
                cipher = null;
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(unpackHexString(iv)));
            }
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    private byte[] loadKey(String uri) throws IOException {
        InputStream inputStream;
        byte[] keyData = new byte[16];
        // Any string starting with "http", including https, is fetched over the network;
        // everything else is treated as a file path.
        if (uri.startsWith("http")) {
            URLConnection con = new URL(uri).openConnection();
            inputStream = new BufferedInputStream(con.getInputStream());
        } else {
            inputStream = new FileInputStream(new File(uri));
        }
     int   offset = 0;
        try {
            // read may return fewer bytes than requested, so the loop runs until 16 bytes arrive.
            // If the stream ends first, the rest of the array stays as allocated.
            while (offset < 16) {
                int read = inputStream.read(keyData, offset, keyData.length - offset);
                if (read == -1) {
                    break;
                }

                offset += read;
            }
        } finally {
            inputStream.close();
        }

        return keyData;
    }

    public CipherInputStream wrapInputStream(InputStream inputStream) {
        return new CipherInputStream(inputStream, cipher);
    }
}
