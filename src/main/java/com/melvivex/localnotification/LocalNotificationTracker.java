/*
 * Collects tracking records and serializes them as {"notif": [...]}, one array entry per record in
 * list order.
 */
package com.melvivex.localnotification;

import com.melvivex.unity.UnityInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationTracker
{
    /**
     * Public and mutable; callers add records directly before calling ToJSON.
     */
    public List<LocalNotificationIterms> notifItemList = new ArrayList<LocalNotificationIterms>();

    public String ToJSON()
    {
        // Converting JSON from Model Object
        JSONObject json = new JSONObject();
        JSONArray notifList = new JSONArray();

        try
        {
            for (LocalNotificationIterms notifItem : notifItemList)
            {
                notifList.put(notifItem.ToJSON());
            }

            json.put("notif",notifList);
        }
        catch (JSONException e)
        {
            // If any record fails to serialize, the whole result is null rather than a partial
            // list.
            return null;
        }

        UnityInterface.Log("LocalNotificationTracker ToJSON : "+json.toString());
        return json.toString();
    }
}
