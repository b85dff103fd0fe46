package com.quavador.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * SDK helpers: resources, user id, network state and the speech service check.
 */
public class Util {

    public static final String TAG = Util.class.getName();

    private static final String PREF_NAME = "QUAVADOR_PREF";
    private static final String PREF_USER_ID = "QUAVADOR_PREFKEY_USER_ID";

    /**
     * 无网络
     */
    public static final int NETWORK_NONE = 0;
    /**
     * 移动网络或其他
     */
    public static final int NETWORK_MOBILE = 1;
    /**
     * wifi或有线网络
     */
    public static final int NETWORK_WIFI = 2;

    /**
     * @return true when running under Robolectric
     */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    public static void logThread(String msg) {
        Log.d(TAG, msg + " [" + Thread.currentThread().getName() + "]");
    }

    /**
     * @return the folder engine resources are copied to: files/quavador
     */
    public static String getResourceDir(Context context) {
        return context.getFilesDir() + "/quavador";
    }

    /**
     * Copies the asset of that name into {@link #getResourceDir(Context)}, replacing any copy
     * there. A missing asset is only logged.
     */
    public static void copyResource(Context context, String name) {
        File dir = new File(getResourceDir(context));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "resource " + name + " not copied: " + e.getMessage());
        }
    }

    /**
     * @return one id for this install, made on first use and kept in SharedPreferences
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String userId = sp.getString(PREF_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            sp.edit().putString(PREF_USER_ID, userId).commit();
        }
        return userId;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return {@link #NETWORK_NONE}, {@link #NETWORK_MOBILE} or {@link #NETWORK_WIFI}
     */
    public static int getNetworkQuality(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_WIFI;
        }
        return NETWORK_MOBILE;
    }

    public static String newUTF8String(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * @return true when the speech service ({@link AIConstant#AISERVER_PACKAGE}) is installed;
     * otherwise asks the user to install it and returns false
     */
    public static boolean ShowInstallGuide(final Context context) {
        try {
            context.getPackageManager().getPackageInfo(AIConstant.AISERVER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, AIConstant.AISERVER_PACKAGE + " is not installed");
        }
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "请先安装语音服务", Toast.LENGTH_LONG).show();
            }
        };
        // A toast needs a looper: show it on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
        return false;
    }
}
