/*
 * Carries one notification's fields between the push parser, the notification builder, the tap
 * activity and Unity. It is built from separate values, from a code and token pair, or from a JSON
 * string. It is written back as JSON in two forms: ToJson for the intent extra, whose keys the
 * JSON constructor reads back, and ToJsonUnity for Unity, which renames the title and short URL
 * keys. Both writers leave out null and empty fields and trim most text fields, so an object that
 * goes through ToJson and back can hold fewer keys than before.
 */
package com.melvivex.localnotification;

import com.melvivex.unity.UnityInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {

    // <editor-fold defaultstate="collapsed" desc="Properties">
    private String id = null;
    /**
     * Codes set in the shown code are 800 for a token, 801 for a tapped notification and 802 for a
     * received push.
     */
    private String code = null;
    private String title = null;
    private String message = null;
    private String shortUrl = null;
    private String pushNotificationToken = null;
    private String iconUrl = null;
    /**
     * Prefix that LocalNotification joins to each image path to form the download URL.
     */
    private String basePath = null;
    private String largeImgUrl = null;
    private String bgImgUrl = null;
    /**
     * Extra push keys that have no field of their own; serialized under CONTENT.
     */
    private JSONObject content = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Constructor">
    public ResponseData(){

    }
    /**
     * Used for token delivery; all other fields stay null, so both writers output only code and
     * token.
     */
    public ResponseData(String aCode, String pushToken) {

        code = aCode;
        pushNotificationToken = pushToken;
    }

    /**
     * Parameter order differs from field order: basePath is second and the code comes after the
     * message, matching the call in ParseRemoteNotification.
     */
    public ResponseData(String id, String basePath, String pTitle, String pIconUrl, String largeImgUrl, String pShortUrl, String bgImgUrl, String pMessage, String pCode, JSONObject pContent) {
        this.id = id;
        code = pCode;
        title = pTitle;
        message = pMessage;
        shortUrl = pShortUrl;
        iconUrl = pIconUrl;
        content = pContent;
        this.basePath = basePath;
        this.bgImgUrl = bgImgUrl;
        this.largeImgUrl = largeImgUrl;
    }

    /**
     * Reads the keys ToJson writes; a missing key leaves its field null because optString is given
     * null as the fallback, and a missing or non-object content gives null.
     */
    public ResponseData(String aJsonData) {
        if (aJsonData != null) {
            try {
                // Malformed JSON throws here, before any field is set, so the object keeps all
                // fields null after the log.
                JSONObject responseJsonObject = new JSONObject(aJsonData);

                id = responseJsonObject.optString(LocalNotificationConstants.ID, null);
                code = responseJsonObject.optString(LocalNotificationConstants.CODE, null);
                title = responseJsonObject.optString(LocalNotificationConstants.TITLE, null);
                message = responseJsonObject.optString(LocalNotificationConstants.MSG, null);
                shortUrl = responseJsonObject.optString(LocalNotificationConstants.SHORTEN_URL, null);
                pushNotificationToken = responseJsonObject.optString(LocalNotificationConstants.PUSH_NOTIFICATION_TOKEN, null);
                iconUrl = responseJsonObject.optString(LocalNotificationConstants.NOTIFICATION_IMAGE_ICON, null);
                basePath = responseJsonObject.optString(LocalNotificationConstants.BASE_PATH, null);
                bgImgUrl = responseJsonObject.optString(LocalNotificationConstants.NOTIFICATION_BACKGROUND_IMAGE, null);
                largeImgUrl = responseJsonObject.optString(LocalNotificationConstants.NOTIFICATION_LARGE_IMAGE, null);
                content = responseJsonObject.optJSONObject(LocalNotificationConstants.CONTENT);

            } catch (JSONException exception) {
                UnityInterface.Log("JSON parsing exception : " + exception.getMessage());
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Methods">
    public String ToJson() {
        // Converting JSON from Model Object
        JSONObject json = new JSONObject();
        try {
            // Text values are trimmed before writing, so " Hi " is stored as "Hi", and a value of
            // only spaces is left out.
            if (getId() != null && getId().trim().length() > 0)
                json.put(LocalNotificationConstants.ID, getId().trim());
            if (getCode() != null && getCode().trim().length() > 0)
                json.put(LocalNotificationConstants.CODE, getCode().trim());
            if (getTitle() != null && getTitle().trim().length() > 0)
                json.put(LocalNotificationConstants.TITLE, getTitle().trim());
            if (getMessage() != null && getMessage().trim().length() > 0)
                json.put(LocalNotificationConstants.MSG, getMessage().trim());
            if (getShortUrl() != null && getShortUrl().trim().length() > 0)
                json.put(LocalNotificationConstants.SHORTEN_URL, getShortUrl().trim());
            if (getPushNotificationToken() != null && getPushNotificationToken().trim().length() > 0)
                json.put(LocalNotificationConstants.PUSH_NOTIFICATION_TOKEN, getPushNotificationToken().trim());
            if (getIconUrl() != null && getIconUrl().trim().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_IMAGE_ICON, getIconUrl().trim());
            // The three image fields are written untrimmed and checked only for length, so a value
            // of spaces is kept as is.
            if(getBasePath() != null && getBasePath().length() > 0)
                json.put(LocalNotificationConstants.BASE_PATH, basePath);
            if(getLargeImgUrl() != null && getLargeImgUrl().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_LARGE_IMAGE, largeImgUrl);
            if(getBgImgUrl() != null && getBgImgUrl().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_BACKGROUND_IMAGE, bgImgUrl);
            // An empty content object is left out; a non-empty one is nested as a JSON object, not
            // a string.
            if (getContent() != null && getContent().length() > 0)
                json.put(LocalNotificationConstants.CONTENT, getContent());
        } catch (JSONException exception) {
            // If a put fails, the keys written so far are returned.
            return json.toString();
        }

        return json.toString();
    }

    /**
     * Follows the same rules as ToJson, but the title goes under TITLE_UNITY and the short URL
     * under SHORTEN_URL_UNITY; for example, title "Hi" appears under "title" here and under "tl"
     * in ToJson.
     */
    public String ToJsonUnity() {
        // Converting JSON from Model Object
        JSONObject json = new JSONObject();
        try {
            if (getId() != null && getId().trim().length() > 0)
                json.put(LocalNotificationConstants.ID, getId().trim());
            if (getCode() != null && getCode().trim().length() > 0)
                json.put(LocalNotificationConstants.CODE, getCode().trim());
            if (getTitle() != null && getTitle().trim().length() > 0)
                json.put(LocalNotificationConstants.TITLE_UNITY, getTitle().trim());
            if (getMessage() != null && getMessage().trim().length() > 0)
                json.put(LocalNotificationConstants.MSG, getMessage().trim());
            if (getShortUrl() != null && getShortUrl().trim().length() > 0)
                json.put(LocalNotificationConstants.SHORTEN_URL_UNITY, getShortUrl().trim());
            if (getPushNotificationToken() != null && getPushNotificationToken().trim().length() > 0)
                json.put(LocalNotificationConstants.PUSH_NOTIFICATION_TOKEN, getPushNotificationToken().trim());
            if (getIconUrl() != null && getIconUrl().trim().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_IMAGE_ICON, getIconUrl().trim());
            if(getBasePath() != null && getBasePath().length() > 0)
                json.put(LocalNotificationConstants.BASE_PATH, basePath);
            if(getLargeImgUrl() != null && getLargeImgUrl().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_LARGE_IMAGE, largeImgUrl);
            if(getBgImgUrl() != null && getBgImgUrl().length() > 0)
                json.put(LocalNotificationConstants.NOTIFICATION_BACKGROUND_IMAGE, bgImgUrl);
            if (getContent() != null && getContent().length() > 0)
                json.put(LocalNotificationConstants.CONTENT, getContent());
        } catch (JSONException exception) {
            return json.toString();
        }

        return json.toString();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Get/Set">

    public String getBasePath() {
        return basePath;
    }

    public String getBgImgUrl() {
        return bgImgUrl;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getContent() {
        // Returns the held JSONObject itself, so changes made through it change this object's
        // content.
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLargeImgUrl() {
        return largeImgUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setBgImgUrl(String bgImgUrl) {
        this.bgImgUrl = bgImgUrl;
    }

    public void setCode(String code) {
        // The push path sets 802 and the tap activity sets 801 here just before delivery,
        // replacing any earlier code.
        this.code = code;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLargeImgUrl(String largeImgUrl) {
        this.largeImgUrl = largeImgUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
// </editor-fold>
}
