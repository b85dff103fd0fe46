/*
 * Static helpers with no shared state. One checks whether the front task belongs to a home-screen
 * app by matching its top activity's package against every app that answers the home intent. One
 * compares the installed chat app's versionName with 4.5 using its first two numeric parts. One
 * maps an error id to a message for the user.
 */
package com.quavador.assistant.wx.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用自己的工具方法：桌面判断、微信版本判断、错误信息转换
 */
public class Util {
    private static final String TAG = "Util";
    /** 微信的包名 */
    public static final String WX_PACKAGE = "com.tencent.mm";

    /**
     * 当前最上层的任务是否属于桌面（响应 ACTION_MAIN + CATEGORY_HOME 的应用）
     */
    @SuppressWarnings("deprecation")
    public static boolean isCurrentActivityIsHomeLauncher(Context context) {
        // A missing service or task list, a refused task query, or a task with no top activity all
        // count as "not home".
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks;
        try {
            // Only the topmost task is asked for; where the platform refuses, the
            // SecurityException is logged and the answer is false.
            tasks = am.getRunningTasks(1);
        } catch (SecurityException e) {
            Log.w(TAG, "无法获取当前任务: " + e.getMessage());
            return false;
        }
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        if (top == null) {
            return false;
        }
        String topPackage = top.getPackageName();
        // The home list is queried afresh on each call, so a change of home app is seen; any
        // matching package counts when several are installed.
        for (String home : getHomePackages(context)) {
            if (home.equals(topPackage)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getHomePackages(Context context) {
        List<String> packages = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                // Entries without activity info are skipped rather than failing the lookup.
                if (info.activityInfo != null) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        }
        return packages;
    }

    /**
     * 已安装的微信版本是否为 4.5 或更高（按 versionName 的数字比较），未安装时为 false
     */
    public static boolean isWxVersionAbove45(Context context) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (versionName == null) {
            return false;
        }
        // A versionName of "4.5.1" gives major 4 and minor 5, so true; "4.10" gives minor 10, so
        // true; "3.9" is false; "5" has no minor part, so minor is 0 and the result is true.
        String[] parts = versionName.trim().split("\\.");
        int major = leadingNumber(parts[0]);
        int minor = parts.length > 1 ? leadingNumber(parts[1]) : 0;
        // A major part with no leading digit, as in "v4.5" or an empty name, gives -1 and so
        // false; a non-numeric minor gives -1, which fails the minor >= 5 test.
        if (major < 0) {
            return false;
        }
        return major > 4 || (major == 4 && minor >= 5);
    }

    /** The number at the start of s ("5_r" gives 5), -1 when s does not start with a digit. */
    private static int leadingNumber(String s) {
        int end = 0;
        // Stopping at nine digits keeps Integer.parseInt below the int limit, so a long digit run
        // cannot overflow.
        while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(s.substring(0, end));
    }

    /**
     * 把错误码转换为用户能看懂的提示：SDK 的错误码（70901-70905、70911、70920）
     * 和语音引擎的错误码（70906-70908）各有提示，其它的错误码给出通用提示。
     */
    public static String getReadableErrorInfo(int errId) {
        // Codes not listed, including 70909, 70910 and 70912 to 70919, fall to the general
        // message.
        switch (errId) {
            case 70901:
                return "无法获取录音设备，请检查麦克风是否被其他程序占用";
            case 70902:
                return "无法启动语音引擎，请稍后再试";
            case 70903:
                return "录音失败，请稍后再试";
            case 70904:
                return "没有检测到语音，请靠近麦克风再说一遍";
            case 70905:
                return "说话时间太长了，请说短一些";
            case 70906:
                return "没有识别出说话内容，请再说一遍";
            case 70907:
                return "没有收到录音数据，请检查麦克风";
            case 70908:
                return "没有要合成的文字";
            case 70911:
                return "发生未知错误，请稍后再试";
            case 70920:
                return "无法连接到语音服务，请确认是否已安装及版本是否过低";
            default:
                return "语音识别出错了，请稍后再试";
        }
    }
}
