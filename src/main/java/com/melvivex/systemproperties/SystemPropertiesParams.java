package com.melvivex.systemproperties;

import com.melvivex.unity.UnityInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 시스템 설정값
 */
public class SystemPropertiesParams {
    /** 경로 */
    public String url = null;
    /** UUID */
    public String uuid = null;
    /** UDID */
    public String udid = null;
    /** 디버깅 여부 */
    public boolean debug = false;

    /**
     * 문자열이 비어있는지 체크
     * @param value 문자열
     * @return 상태값
     */
    static String GetIsValiedString(String value) {
        // Returns null for null, empty or whitespace-only input, e.g. "  " gives null; other
        // values are returned untrimmed.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * 문자열의 JSON 값을 파싱한다.
     * @param jsonStr JSON 문자열
     * @return SystemPropertiesParams 객체 반환
     * @throws JSONException JSON부분 예외사항
     */
    public static SystemPropertiesParams Parse(String jsonStr) throws JSONException {
        SystemPropertiesParams systemProperties = new SystemPropertiesParams();
        JSONObject receiverObj = new JSONObject(jsonStr);
        // Only keys present in the JSON are read; absent keys keep the field defaults of null and
        // false.
        if (receiverObj.has("url")) {
            systemProperties.url = GetIsValiedString(receiverObj.optString("url", null));
        }

        if (receiverObj.has("uuid")) {
            systemProperties.uuid = GetIsValiedString(receiverObj.optString("uuid", null));
        }
        
        if (receiverObj.has("udid")) {
            systemProperties.udid = GetIsValiedString(receiverObj.optString("udid", null));
        }

        if (receiverObj.has("debug")) {
            // A non-boolean value for debug gives false.
            systemProperties.debug = receiverObj.optBoolean("debug", false);
        }

        // Logged only when UnityInterface.IsDebug is already set, which is before these parsed
        // values are stored.
        UnityInterface.Log("SystemPropertiesParams Parser : " + receiverObj.toString());

        return systemProperties;
    }
}
