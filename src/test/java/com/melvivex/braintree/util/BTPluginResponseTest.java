/*
 * Checks the JSON that BTPluginResponse builds for Unity from Braintree drop-in purchases. The
 * helper builds a real DropInResult through its Parcel creator, so BTPurchase gets the same object
 * that drop-in's result intent would carry. The tests then read the serialized keys. Resource IDs
 * are resolved back to entry names and strings through the app's resources.
 */
package com.melvivex.braintree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Parcel;

import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.dropin.utils.PaymentMethodType;
import com.braintreepayments.api.models.CardNonce;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTPluginResponseTest {

    /** A DropInResult as drop-in's result intent carries it: the type drop-in sets from the nonce, then the nonce. */
    private static DropInResult dropInResult() throws Exception {
        // The parsed fields feed the receipt: nonce becomes token, and description, default and
        // cardType ("MasterCard") come through under the keys asserted below.
        CardNonce nonce = CardNonce.fromJson("{\"creditCards\":[{\"nonce\":\"nonce-123\",\"description\":\"ending in 44\","
                + "\"default\":true,\"type\":\"CreditCard\",\"details\":{\"lastTwo\":\"44\",\"lastFour\":\"4444\",\"cardType\":\"MasterCard\"}}]}");
        Parcel parcel = Parcel.obtain();
        // The writes must follow the order DropInResult's creator reads: the payment-method type's
        // ordinal, the nonce, then a null string. setDataPosition(0) rewinds the parcel so reading
        // starts at the first value.
        parcel.writeInt(PaymentMethodType.forType(nonce.getTypeLabel()).ordinal());
        parcel.writeParcelable(nonce, 0);
        parcel.writeString(null);
        parcel.setDataPosition(0);
        return DropInResult.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void purchaseFromDropInResultReachesUnityJson() throws Exception {
        // The two constructor arguments come back as response_type 2 and status_code 200.
        BTPluginResponse response = new BTPluginResponse(2, 200);
        response.AddPurchasedProduct(new BTPurchase(dropInResult()));
        response.SetMessage("paid");

        JSONObject json = new JSONObject(response.toJSONString());
        assertEquals(2, json.getInt("response_type"));
        assertEquals(200, json.getInt("status_code"));
        assertEquals("paid", json.getString("message"));
        JSONObject receipt = json.getJSONObject("products").getJSONArray("receipts").getJSONObject(0);
        assertEquals("nonce-123", receipt.getString("token"));
        assertEquals("MasterCard", receipt.getString("type"));
        assertEquals("ending in 44", receipt.getString("description"));
        assertTrue(receipt.getBoolean("isdefault"));
        assertEquals("MasterCard", receipt.getString("canonical_name"));
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The drawable values are resource ints, so they are compared by entry name rather than by
        // number. The JSON keys are matched exactly as the response emits them.
        assertEquals("bt_ic_mastercard", resources.getResourceEntryName(receipt.getInt("drawable")));
        assertEquals("bt_ic_vaulted_mastercard", resources.getResourceEntryName(receipt.getInt("vaulted_dawable")));
        assertEquals("MasterCard", resources.getString(receipt.getInt("localized_name")));
    }

    @Test
    public void responseWithoutPurchasesHasNoProducts() throws Exception {
        BTPluginResponse response = new BTPluginResponse(2, 500);
        // A null purchase adds nothing, so there is no "products" key. Since SetMessage is never
        // called, there is no "message" key either.
        response.AddPurchasedProduct(null);

        JSONObject json = new JSONObject(response.toJSONString());
        assertEquals(500, json.getInt("status_code"));
        assertFalse(json.has("products"));
        assertFalse(json.has("message"));
    }
}
