// Stand-in for the chat app's (WeChat) open SDK: the API object an app uses to talk to the
// installed chat app. It works through Android: package manager, launch intent, broadcasts.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    /** Whether the chat app (package com.tencent.mm) is installed. */
    boolean a();

    /** Whether the installed chat app supports this API (c() > 0). */
    boolean b();

    /** Registers the app id with the chat app; false when it is not installed. */
    boolean a(String appId);

    /** The API level the installed chat app supports: its versionCode, 0 when absent. */
    int c();

    /** Opens the chat app; false when it has no launch intent. */
    boolean d();

    /** Sends a message request to the chat app; false when it is not installed. */
    boolean a(g.a_2 req);

    /** What an intent from the chat app carries (its request or its share result); null otherwise. */
    g.b_2 a(Intent intent);

    /** Answers the chat app's request for a message with the text. */
    boolean a(g.b_2 req, String text);
}
