/*
 * One tracking record: a timestamp, notification id and status, serialized by ToJSON under the
 * keys ts, nid and sts.
 */
package com.melvivex.localnotification;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationIterms
{
    public  String TimeStamp;
    public  String NotificationID;
    public  String Status;

    public JSONObject ToJSON() throws JSONException
    {
        // Converting JSON from Model Object
        JSONObject json = new JSONObject();
        // Null or empty fields are left out, so a record may carry fewer than three keys.
        if (TimeStamp != null && !TimeStamp.isEmpty())
            json.put("ts", TimeStamp);
        if (NotificationID != null && !NotificationID.isEmpty())
            json.put("nid", NotificationID);
        if (Status != null && !Status.isEmpty())
            json.put("sts", Status);

        return json;
    }
}
