/*
 * On any broadcast, whatever its action, builds a WX API object and passes a fixed app id string
 * to its a method.
 */
package com.quavador.assistant.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WXAPIFactory.createWXAPI(context, null).a(
				"YOUR_WX_APP_ID");
	}

}
