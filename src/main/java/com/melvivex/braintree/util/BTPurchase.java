/*
 * Captures the payment method details from a Braintree Drop-in result and serialises them to JSON
 * for the Unity response. The constructor reads the values once into fields. toJSONObject writes
 * one purchase, and toJSONArray wraps a list of them, as BTPluginResponse uses it.
 */
package com.melvivex.braintree.util;

import com.braintreepayments.api.dropin.DropInResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTPurchase {

    /**
     * result must be non-null. When the nonce is null, the type, description and token fields stay
     * null and the default and contents fields stay false and 0. When the payment method type is
     * null, the canonical name stays null and the drawable and localized name fields stay 0.
     */
    public BTPurchase(DropInResult result) {

        if (result.getPaymentMethodNonce() != null) {
            mItemType = result.getPaymentMethodNonce().getTypeLabel();
            mDescription = result.getPaymentMethodNonce().getDescription();
            mToken = result.getPaymentMethodNonce().getNonce();
            mIsDefault = result.getPaymentMethodNonce().isDefault();

            mDescribeContents = result.getPaymentMethodNonce().describeContents();
        }

        if (result.getPaymentMethodType() != null) {

            mCanonicalName = result.getPaymentMethodType().getCanonicalName();
            mDrawable = result.getPaymentMethodType().getDrawable();
            mLocalizedName = result.getPaymentMethodType().getLocalizedName();
            mVaultedDrawable = result.getPaymentMethodType().getVaultedDrawable();
        }
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PURCHASE_TOKEN = "token";
    private static final String KEY_ISDEFAULT = "isdefault";
    private static final String KEY_DESCRIBE_CONTENTS = "describe_contents";

    private static final String KEY_CANONICAL_NAME = "canonical_name";
    private static final String KEY_DRAWABLE = "drawable";
    private static final String KEY_LOCALIZED_NAME = "localized_name";
    private static final String KEY_VAULTED_DRAWABLE = "vaulted_dawable";

    private String mItemType;
    private String mDescription;
    private String mToken;
    private boolean mIsDefault;
    private int mDescribeContents;

    private String mCanonicalName;
    private int mDrawable;
    private int mLocalizedName;
    private int mVaultedDrawable;

    private String mOriginalJson;
    /**
     * Returns null rather than an empty array for an empty list, so callers check isEmpty first.
     * Each element is serialised by its own toJSONObject, keeping list order.
     */
    public static JSONArray toJSONArray(List<BTPurchase> receiptFields) {
        if (receiptFields.isEmpty())
            return null;

        JSONArray receiptitems = new JSONArray();
        for (BTPurchase receipt : receiptFields) {
            receiptitems.put(receipt.toJSONObject());
        }

        return receiptitems;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // String fields are written only when non-null, so their keys may be missing from the
            // object.
            if (mItemType != null)
                obj.put(KEY_TYPE, mItemType);
            if (mDescription != null)
                obj.put(KEY_DESCRIPTION, mDescription);
            if (mToken != null)
                obj.put(KEY_PURCHASE_TOKEN, mToken);

            // Primitive fields are always written, so a purchase built from a result with no nonce
            // still yields isdefault false and describe_contents 0.
            obj.put(KEY_ISDEFAULT, mIsDefault);
            obj.put(KEY_DESCRIBE_CONTENTS, mDescribeContents);

            if (mCanonicalName != null)
                obj.put(KEY_CANONICAL_NAME, mCanonicalName);

            obj.put(KEY_DRAWABLE, mDrawable);
            obj.put(KEY_LOCALIZED_NAME, mLocalizedName);
            obj.put(KEY_VAULTED_DRAWABLE, mVaultedDrawable);

        } catch (JSONException e) {
            // A JSON error here is only printed; the partly filled object is still returned.
            e.printStackTrace();
        }
        return obj;
    }
}
