// Stand-in for the chat app's (WeChat) open SDK: the factory of IWXAPI, with an implementation
// that talks to the installed chat app (package com.tencent.mm) through Android.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class WXAPIFactory {
    /** The chat app's package. */
    public static final String WX_PACKAGE = "com.tencent.mm";
    /** Broadcast the chat app sends to an app's register receiver (AppRegister). */
    public static final String ACTION_APP_REGISTER = "com.tencent.mm.action.APP_REGISTER";
    /** Broadcast an app sends to the chat app to register its app id. */
    public static final String ACTION_REGISTER_APP = "com.tencent.mm.sdk.action.REGISTER_APP";
    /** Broadcast an app sends to the chat app with a message (IWXAPI.a(g.a_2)). */
    public static final String ACTION_SEND_MESSAGE = "com.tencent.mm.sdk.action.SEND_MESSAGE";

    public static final String EXTRA_APP_ID = "com.tencent.mm.sdk.extra.APP_ID";
    public static final String EXTRA_APP_PACKAGE = "com.tencent.mm.sdk.extra.APP_PACKAGE";
    public static final String EXTRA_TRANSACTION = "com.tencent.mm.sdk.extra.TRANSACTION";
    public static final String EXTRA_TITLE = "com.tencent.mm.sdk.extra.TITLE";
    public static final String EXTRA_DESCRIPTION = "com.tencent.mm.sdk.extra.DESCRIPTION";
    public static final String EXTRA_THUMB_DATA = "com.tencent.mm.sdk.extra.THUMB_DATA";
    public static final String EXTRA_WEBPAGE_URL = "com.tencent.mm.sdk.extra.WEBPAGE_URL";
    public static final String EXTRA_SCENE = "com.tencent.mm.sdk.extra.SCENE";

    /** Extra of the intent the chat app starts an app's entry activity with: its kind. */
    public static final String EXTRA_COMMAND_TYPE = "com.tencent.mm.sdk.extra.COMMAND_TYPE";
    /** The result of a share (IWXAPI.a(g.a_2)), with EXTRA_ERROR_CODE. */
    public static final int COMMAND_SEND_RESULT = 2;
    /** The chat app asks for a message, with EXTRA_TRANSACTION. */
    public static final int COMMAND_GET_MESSAGE = 3;
    public static final String EXTRA_ERROR_CODE = "com.tencent.mm.sdk.extra.ERROR_CODE";
    /** Broadcast an app sends to the chat app with the message asked for (IWXAPI.a(g.b_2, String)). */
    public static final String ACTION_SEND_RESPONSE = "com.tencent.mm.sdk.action.SEND_RESPONSE";
    public static final String EXTRA_TEXT = "com.tencent.mm.sdk.extra.TEXT";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /** checkSignature is accepted and not used by this stand-in. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
            this.appId = appId;
        }

        private PackageInfo wxPackage() {
            try {
                return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean a() {
            return wxPackage() != null;
        }

        @Override
        public boolean b() {
            return c() > 0;
        }

        @Override
        public boolean a(String appId) {
            String id = appId != null ? appId : this.appId;
            if (id == null || !a()) {
                return false;
            }
            this.appId = id;
            Intent intent = new Intent(ACTION_REGISTER_APP);
            intent.setPackage(WX_PACKAGE);
            intent.putExtra(EXTRA_APP_ID, id);
            intent.putExtra(EXTRA_APP_PACKAGE, context.getPackageName());
            context.sendBroadcast(intent);
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public int c() {
            PackageInfo info = wxPackage();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean d() {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(WX_PACKAGE);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean a(g.a_2 req) {
            if (req == null || !a()) {
                return false;
            }
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.setPackage(WX_PACKAGE);
            intent.putExtra(EXTRA_TRANSACTION, req.a);
            intent.putExtra(EXTRA_SCENE, req.c);
            if (req.b != null) {
                intent.putExtra(EXTRA_TITLE, req.b.title);
                intent.putExtra(EXTRA_DESCRIPTION, req.b.description);
                intent.putExtra(EXTRA_THUMB_DATA, req.b.thumbData);
                if (req.b.mediaObject != null) {
                    intent.putExtra(EXTRA_WEBPAGE_URL, req.b.mediaObject.webpageUrl);
                }
            }
            intent.putExtra(EXTRA_APP_ID, appId);
            intent.putExtra(EXTRA_APP_PACKAGE, context.getPackageName());
            context.sendBroadcast(intent);
            return true;
        }

        @Override
        public g.b_2 a(Intent intent) {
            int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
            if (type != COMMAND_GET_MESSAGE && type != COMMAND_SEND_RESULT) {
                return null;
            }
            g.b_2 msg = new g.b_2();
            msg.a = type;
            msg.b = intent.getStringExtra(EXTRA_TRANSACTION);
            msg.c = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
            return msg;
        }

        @Override
        public boolean a(g.b_2 req, String text) {
            Intent intent = new Intent(ACTION_SEND_RESPONSE);
            intent.setPackage(WX_PACKAGE);
            intent.putExtra(EXTRA_TRANSACTION, req.b);
            intent.putExtra(EXTRA_TEXT, text);
            context.sendBroadcast(intent);
            return true;
        }
    }
}
