package com.melvivex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityInterface {

    /** 전역 LOG 활성화 여부 */
    public static boolean IsDebug;
    /** LoG 에 대한 TAG */
    public static final String TAG = "Unity IPRO Plugin";

    /**
     * 앱의 ApplicationContext 반환
     * @return 앱의 ApplicationContext 반환
     */
    public static Context GetApplicationContext() {
        // Only logs; a null activity still throws NullPointerException on the next line.
        if (UnityPlayer.currentActivity == null) {
            UnityInterface.Log("UnityPlayer.currentActivity is null");
        }

        if (UnityPlayer.currentActivity.getApplicationContext() == null) {
            UnityInterface.Log("UnityPlayer.currentActivity.getApplicationContext() is null");
        }
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Application Intent 를 받아온다.
     * @return Application Intent 반환
     */
    public static Intent GetApplicationIntent() {
        return UnityPlayer.currentActivity.getIntent();
    }

    /**
     * 현재 액티비티 반환
     * @return 현재 액티비티 반환
     */
    public static Activity GetCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * 메인 액티비티 클래스 반환
     * @param context 컨텍스트
     * @return 메인 액팅비티 클래스
     */
    public static Class<?> GetMainActivityClass(Context context) {
        @SuppressWarnings("rawtypes")
        Class activityclass = null;
        String packname = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage may return null for a package without a launcher entry; the
        // resulting exception is caught and null is returned.
        Intent launchIntent = pm.getLaunchIntentForPackage(packname);

        try {
            activityclass = Class.forName(launchIntent.getComponent().getClassName());
        } catch (Exception e) {
            UnityInterface.Log("Unable to find Main Activity Class : " + e.getMessage());
        }
        return activityclass;
    }

    /**
     * 현재 액티비티가 foreground 에 있는 경우 체크
     * @return 상태값
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    public static boolean IsRunningInForeground() {
        return IsRunningInForeground(GetApplicationContext());
    }

    /**
     * 컨텍스트의 액티비티가 foreground 에 있는 경우 체크
     * @param context 컨텍스트
     * @return 상태값
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    public static boolean IsRunningInForeground(Context context) {
        boolean isInForegroundMode = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        // From Lollipop on the process list is used, since getRunningTasks no longer reports other
        // apps' tasks there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // True if any foreground process lists this package.
            for (RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equalsIgnoreCase(context.getPackageName())) {
                            isInForegroundMode = true;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if (!task.isEmpty()) {
                // Before Lollipop, only the top task's top activity is compared.
                isInForegroundMode = task.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
            }
        }
        return isInForegroundMode;
    }

    /**
     * DEBUGING 모드동안 로그를 확인하기 위해 로그 문자열을 Logcat 에 보여준다.
     * @param strLog 로그문자열
     */
    public static void Log(String strLog) {
        if (UnityInterface.IsDebug) {
            Log.d(TAG, strLog);
        }
    }

    /**
     * DEBUGING 모드동안 로그를 확인하기 위해 로그 문자열을 Logcat 에 보여준다.
     * @param strLog 로그문자열
     * @param aSystemLog ANDROID SYSTEM LOG 활성화
     */
    public static void Log(String strLog, boolean aSystemLog) {
        if (UnityInterface.IsDebug) {
            // Both branches log the same way, so aSystemLog has no effect.
            if (aSystemLog) {
                Log.d(TAG, strLog);
            }
            else {
                Log.d(TAG, strLog);
            }
        }
    }

    /**
     * Unity Message 전달한다.
     * @param strGameObjectName 게임 오브젝트 이름
     * @param strMethodName 메서드 이름
     * @param strMessage 메시지
     */
    public static void SendMessage(String strGameObjectName, String strMethodName, String strMessage) {
        UnityInterface.Log(strMessage, false);
        // The message is delivered to Unity only when both names are set; otherwise it is only
        // logged.
        if (strGameObjectName != null && strMethodName != null) {
            UnityPlayer.UnitySendMessage(strGameObjectName, strMethodName, strMessage);
        }
    }

    /**
     * 액티비티를 실행한다.
     * @param intent intent
     */
    public static void StartActivity(final Intent intent) {
        // startActivity runs on the UI thread, since callers may be on the Unity thread.
        GetCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetCurrentActivity().startActivity(intent);
            }
        });
    }
}
