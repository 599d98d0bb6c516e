package cn.fenbedex.talkmoment;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encodings of the login protocol: MD5 of passwords, the AES-encoded "data" payload and the
 * RSA-encoded "sign" that only the server, which holds the private key, can open.
 */
public final class WaCrypto {

    /** The AES key of the "data" payload, defined by the project and shared with its server. */
    public static final String AES_KEY = "tm-login-aes-key";

    /** The server's RSA public key (X.509, Base64). */
    public static final String RSA_PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQXO94bVlHfQ2X7JROBeDCHQWEfvoeLg9PbuXnysv60muu+F4vDtSBQOGyXx6nMVQjM/YG3stpRI8qo0ml/ZDQC7kFv04BwFJGvaZY+k9PiFR8uOT/iIfcDhFv9ix9ky88IXKM87MupptR/eLhcfdYQFIX17GBq5C0M65hlfqOyQIDAQAB";

    private WaCrypto() {
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String toMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/ECB/PKCS5 of the UTF-8 text with AES_KEY, as Base64. */
    public static String aesEncode(Context context, String text) {
        try {
            byte[] key = AES_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA/ECB/PKCS1 of the bytes with the server's public key, as Base64. */
    public static String encryptByPublicKey(byte[] data) {
        try {
            byte[] encoded = Base64.decode(RSA_PUBLIC_KEY, Base64.NO_WRAP);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
