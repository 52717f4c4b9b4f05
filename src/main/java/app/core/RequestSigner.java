package app.core;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request body: the HMAC-SHA256 of the body and the extra, keyed with the secret, is
 * appended in hex as "&param=signature".
 */
public class RequestSigner {
    public static String sign(String body, String secret, String param, String extra) {
        StringBuilder sb = new StringBuilder(body).append('&').append(param).append('=');
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
            for (byte b : mac.doFinal((body + extra).getBytes())) {
                sb.append(String.format("%02x", b));
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
