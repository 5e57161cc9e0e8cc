package app.purchase;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a store signature (SHA1withRSA over the purchase JSON) against the app's public key. */
public final class SignatureVerifier {
    private SignatureVerifier() {
    }

    /**
     * False when the key, data or signature is missing or the signature does not match. With
     * strict, a key that cannot be read is an IOException; otherwise it is a plain false.
     */
    public static boolean verify(@Nullable String base64PublicKey, @Nullable String signedData,
                                 @Nullable String signature, boolean strict) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        final PublicKey key;
        try {
            final byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            if (strict) {
                throw new IOException("invalid public key", e);
            }
            return false;
        }
        try {
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
