// Stand-in for the chat app's (WeChat) open SDK: its bitmap helper.
package com.tencent.mm.sdk.b;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class c {

    private c() {
    }

    /** The bitmap as PNG bytes (null for a null bitmap); recycles it when asked. */
    public static byte[] a(Bitmap bmp, boolean recycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
