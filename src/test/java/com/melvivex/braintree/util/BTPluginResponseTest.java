package com.melvivex.braintree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.CardNonce;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTPluginResponseTest {

    /** A DropInResult as drop-in hands it back: a card nonce, no payment method type. */
    private static DropInResult dropInResult() throws Exception {
        CardNonce nonce = CardNonce.fromJson("{\"creditCards\":[{\"nonce\":\"nonce-123\",\"description\":\"ending in 11\","
                + "\"default\":true,\"type\":\"CreditCard\",\"details\":{\"lastTwo\":\"11\",\"lastFour\":\"1111\",\"cardType\":\"Visa\"}}]}");
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(-1);
        parcel.writeParcelable(nonce, 0);
        parcel.writeString(null);
        parcel.setDataPosition(0);
        return DropInResult.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void purchaseFromDropInResultReachesUnityJson() throws Exception {
        BTPluginResponse response = new BTPluginResponse(2, 200);
        response.AddPurchasedProduct(new BTPurchase(dropInResult()));
        response.SetMessage("paid");

        JSONObject json = new JSONObject(response.toJSONString());
        assertEquals(2, json.getInt("response_type"));
        assertEquals(200, json.getInt("status_code"));
        assertEquals("paid", json.getString("message"));
        JSONObject receipt = json.getJSONObject("products").getJSONArray("receipts").getJSONObject(0);
        assertEquals("nonce-123", receipt.getString("token"));
        assertEquals("Visa", receipt.getString("type"));
        assertEquals("ending in 11", receipt.getString("description"));
        assertTrue(receipt.getBoolean("isdefault"));
        assertFalse(receipt.has("canonical_name"));
    }

    @Test
    public void responseWithoutPurchasesHasNoProducts() throws Exception {
        BTPluginResponse response = new BTPluginResponse(2, 500);
        response.AddPurchasedProduct(null);

        JSONObject json = new JSONObject(response.toJSONString());
        assertEquals(500, json.getInt("status_code"));
        assertFalse(json.has("products"));
        assertFalse(json.has("message"));
    }
}
