package com.melvivex.systemproperties;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvivex.unity.UnityInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;

/**
 * 시스템의 설정값을 유지 관리하는 핸들러 클래스
 */
public class SystemPropertiesHandler {

    /** 싱글턴 객체에 대한 변수 */
    private static SystemPropertiesHandler instance;
    Queue<IProLoggerObj> logQueue = new LinkedList<>();
    
    Thread logThread = null;

    /** 설정값 */
    private SystemPropertiesParams properties = null;

    /**
     * 생성자 : SharedPreferences 객체에 저장된 값을 가져온다.
     * @param context 컨텍스트
     */
    public SystemPropertiesHandler(Context context) {
        // Missing keys fall back to null strings and debug false, so a fresh install yields
        // all-null properties.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SystemPropertiesParams systemProperties = new SystemPropertiesParams();

        systemProperties.url = prefs.getString("Notification.URL", null);
        systemProperties.uuid = prefs.getString("Notification.UUID", null);
        systemProperties.udid = prefs.getString("Notification.UDID", null);
        systemProperties.debug = prefs.getBoolean("Notification.DEBUG", false);
        properties = systemProperties;
    }

    /**
     * SharedPreferences 객체에 설정값을 저장한다.
     * @param context 컨텍스트
     * @param systemProperties    설정값
     */
    private static synchronized void AddSystemProperties(Context context, SystemPropertiesParams systemProperties) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("Notification.URL", systemProperties.url);
        editor.putString("Notification.UUID", systemProperties.uuid);
        editor.putString("Notification.UDID", systemProperties.udid);
        editor.putBoolean("Notification.DEBUG", systemProperties.debug);
        // The global log switch follows the stored debug flag at save time, not at load time.
        UnityInterface.IsDebug = systemProperties.debug;
        // commit writes synchronously and blocks the caller until the preferences file is written.
        editor.commit();
        // The kept instance is dropped, so the next GetSystemProperties loads what was just stored.
        instance = null;
    }

    /**
     * 설정값을 SharePrefrences 객에서 읽어온다.
     * @param context 컨텍스트
     * @param strKey  키
     * @param strDefValue 기본값
     * @return 값의 리턴
     */
    public static String GetSharedPreference(Context context, String strKey, String strDefValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(strKey, strDefValue);
    }

    /**
     * 설정값을 반환한다.
     * @return 설정값 반환
     */
    public static SystemPropertiesParams GetSystemProperties() {
        // Init drops the kept instance, so this returns what the last Init stored.
        return Instance().properties;
    }

    /**
     * 싱글톤 객체를 생성 후 반환한다.
     * @return 싱글톤 객체 리턴
     */
    private static synchronized SystemPropertiesHandler Instance() {
        // Built on first use and again after each Init.
        if (instance == null || instance.properties == null) {
            instance = new SystemPropertiesHandler(UnityInterface.GetApplicationContext());
        }
        return instance;
    }

    /**
     * 설정값을 SharePrefrences 객체에 등록
     * @param context 컨텍스트
     * @param strKey  키
     * @param strValue 값
     */
    public static void SetSharedPreference(Context context, String strKey, String strValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(strKey, strValue);
        editor.commit();
    }

    /**
     * 초기화 함수
     * @param jsonStr JSON 형태의 값
     * @throws JSONException 예외 사항
     */
    public void Init(String jsonStr) throws JSONException {
        // Parse runs first, so malformed JSON throws before anything is stored; keys absent from
        // the JSON are stored as null or false, overwriting earlier values.
        AddSystemProperties(UnityInterface.GetCurrentActivity(), SystemPropertiesParams.Parse(jsonStr));
    }
    
    /**
     * Each call queues one write; a single worker thread drains the queue, and a new one starts
     * only when none is recorded as running.
     */
    public synchronized void IProLogger(String path, String log){
        IProLoggerObj iProLoggerObj = new IProLoggerObj(path, log);
        logQueue.add(iProLoggerObj);
        if(logThread == null){
            logThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker exits once the queue is empty and clears logThread so the next
                    // call starts a fresh thread; the handler's lock guards the queue and that
                    // hand-over.
                    while(true){
                        IProLoggerObj obj;
                        synchronized (SystemPropertiesHandler.this) {
                            obj = logQueue.poll();
                            if (obj == null) {
                                logThread = null;
                                return;
                            }
                        }
                        // The second argument opens the file in append mode, so each entry is
                        // added after the existing content; the stream closes even if the write fails.
                        try (FileOutputStream fos = new FileOutputStream(new File(obj.path), true)) {
                            // getBytes uses the platform default charset.
                            fos.write(obj.log.getBytes());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            logThread.start();
        }
    }
}
