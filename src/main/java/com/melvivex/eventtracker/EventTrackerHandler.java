/*
 * Posts a notification-tracking event to the URL taken from the system properties.
 * RequestNotificationTracker parses the caller's JSON, adds a timestamp and device identifiers,
 * and hands the text to PostJSON, whose result line goes to the Unity log. getPostDataString turns
 * a JSON object into a form-encoded query string.
 */
package com.melvivex.eventtracker;

import com.melvivex.systemproperties.SystemPropertiesHandler;
import com.melvivex.systemproperties.SystemPropertiesParams;
import com.melvivex.unity.UnityInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTrackerHandler
{

	/**
	 * data must be a JSON object string. Any exception from the properties, the parse or the
	 * request is caught below, so nothing reaches the caller.
	 */
	public static void RequestNotificationTracker(String data)
	{
		URL url = null;
        try {
            SystemPropertiesParams params = SystemPropertiesHandler.GetSystemProperties();

			url = new URL(params.url);

            UnityInterface.Log("Log URL "+ url.toString());
            // ds is whole seconds, truncated: 12345678 ms becomes "12345".
            long unixTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            //ds
            JSONObject param = new JSONObject(data);
            param.put("ds", String.valueOf(unixTimeInSeconds));
            param.put("UDID", params.udid);
            param.put("UUID_EXT", params.uuid);

			UnityInterface.Log("Request NotificationTracker JSON Converted : " + param.toString());

			UnityInterface.Log(PostJSON(url, param.toString(), "NotificationTracker"));
		}

		catch (Exception e) {
		}
	}

    /**
     * POSTs json to url and returns the line to log: the first line of an HTTP 200 answer, or the
     * failing response code.
     */
    public static String PostJSON(URL url, String json, String name) throws IOException
    {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both the read and the connect time out after 15000 ms, raising an IOException to the
            // caller.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            // The body is sent as UTF-8, and closing the writer before getResponseCode finishes
            // the request body.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(json);
            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();

			String response = "";//will either hold error or actual data
			
			// Any status other than 200, including other 2xx codes, is reported as failed with its
			// number.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				//OK
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer stringBuffer = new StringBuffer("");
				// only the first line of the response is logged
				String line = br.readLine();
				if (line != null) 
				{
					stringBuffer.append(line);
				}		
				br.close();
				response = "Response " + name + " Sucess : " + stringBuffer.toString();
			}
			else
			{
				//FAILED
				response = "Response " + name + " Failed : " + responseCode;		
			}

            // An IOException from the streams or the response code skips this disconnect and
            // propagates.
            conn.disconnect();
            return response;
    }

    public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException{

        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Pairs are joined in the order keys() yields them. With {"a":"x y","b":1} the result is
        // a=x+y&b=1, since URLEncoder encodes a space as a plus.
        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
	}
}
