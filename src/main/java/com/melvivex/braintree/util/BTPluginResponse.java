/*
 * Builds the JSON reply string sent back to Unity for a Braintree request. The caller constructs
 * it with a response type and status code, can add purchases and a message, and then calls
 * toJSONString. Purchases are turned into JSON by BTPurchase.toJSONArray and nested under a
 * products object.
 */
package com.melvivex.braintree.util;

import android.util.Log;

import com.melvivex.unity.UnityInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/////////////////////////////////////
// TODO : Refactor this classes.
// Move most accessories in one common preference classes.
////////////////////////////////////
public class BTPluginResponse
{
	private static final String KEY_RETURN_TYPE = "response_type";
	private static final	String KEY_STATUS_CODE = "status_code";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_PRODUCTS = "products";

	private static final String KEY_PURCHASED = "receipts";
	private static final String KEY_INVALID = "invalid";
	private static final String KEY_VALID = "valid";
	
	
	int responseType = 0;
	int statusCode = 0;
	/**
	 * Stays null until the first non-null purchase is added, so toJSONString leaves out products
	 * entirely when none were added.
	 */
	List<BTPurchase> purchased = null;
	String message = null;

	public BTPluginResponse(int responseType, int statusCode)
	{
		this.responseType = responseType;
		this.statusCode = statusCode;
	}

	public void AddPurchasedProduct(BTPurchase purchase) {
		if (purchase == null)
			return;
		
		if (purchased == null) {
			purchased = new ArrayList<>();
		}
		purchased.add(purchase);
	}

	public void SetMessage(String message)
	{
		this.message = message;
	}

	public void SetStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String toJSONString() {
		Log.i("Braintree", "PluginResponse = " + "toJSONString called");

		JSONObject jResponse = new JSONObject();
		
		try {
			jResponse.put(KEY_RETURN_TYPE, this.responseType);
			jResponse.put(KEY_STATUS_CODE, this.statusCode);
			
			// With one added purchase, a response type of 1 and a status code of 200, the output
			// is {"response_type":1,"status_code":200,"products":{"receipts":[{...}]}}.
			if (purchased != null)
			{
				JSONObject jProducts = new JSONObject();

				// toJSONArray returns null for an empty list, so this guard keeps receipts from
				// being put as null.
				if (!purchased.isEmpty()) {
					jProducts.put(KEY_PURCHASED, BTPurchase.toJSONArray(purchased));
				}


				jResponse.put(KEY_PRODUCTS, jProducts);
			}
			
			if(this.message != null)
			{
				jResponse.put(KEY_MESSAGE, this.message);
			}
		
		} catch (JSONException e) {
            // On a JSON error the stack trace goes to the Unity log, and the keys put before the
            // failure are still returned.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            UnityInterface.Log(sw.toString());
		}
		
		return jResponse.toString();
	}
}
