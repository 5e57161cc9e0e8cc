/*
 * Checks two purchase rules. SignatureVerifier accepts a purchase JSON only with a matching RSA
 * signature and a non-null key and signature. ProStatus.applyState, once the state is paid,
 * ignores a later FREE restore and reports the result to an upgrade callback.
 */
package app.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.ProStatus;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    @After
    public void tearDown() {
        // Returns the static ProStatus state to FREE, then resets it, so one test's paid state
        // does not carry into the next.
        ProStatus.applyState(RuntimeEnvironment.getApplication(), ProStatus.ProState.FREE, false);
        ProStatus.reset();
    }

    @Test
    public void onlyAPurchaseSignedByTheStoreKeyVerifies() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is handed over as a Base64 string without line breaks, the same encoding
        // used for the signature below.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"pro_upgrade\",\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(key, json, signature, true));
        // Changing one product id in the signed JSON must fail the check.
        assertFalse(SignatureVerifier.verify(key, json.replace("pro_upgrade", "other"), signature, true));
        // A null key or a null signature yields false rather than an exception.
        assertFalse(SignatureVerifier.verify(null, json, signature, true));
        assertFalse(SignatureVerifier.verify(key, json, null, true));
    }

    @Test
    public void aRestoredPurchaseMakesProAndARestoreNeverTakesItAway() {
        final List<Boolean> results = new ArrayList<>();
        // The callback records every result, so the last entry holds the latest state passed to
        // upgrade's listener.
        ProStatus.upgrade(Robolectric.buildActivity(android.app.Activity.class).get(), results::add);
        assertFalse(ProStatus.applyState(RuntimeEnvironment.getApplication(), ProStatus.ProState.FREE, true));

        assertTrue(ProStatus.applyState(RuntimeEnvironment.getApplication(), ProStatus.ProState.PRO_PAID, true));
        // After PRO_PAID has been applied, a FREE restore returns false and pro stays on.
        assertFalse(ProStatus.applyState(RuntimeEnvironment.getApplication(), ProStatus.ProState.FREE, true));
        assertTrue(ProStatus.isPro());
        assertFalse(ProStatus.isUnpaidFree());
        assertTrue(results.get(results.size() - 1));
    }
}
