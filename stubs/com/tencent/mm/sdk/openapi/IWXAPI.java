// Stand-in for the chat app's (WeChat) open SDK: the API object an app uses to talk to the
// installed chat app. It works through Android: package manager, launch intent, broadcasts.
package com.tencent.mm.sdk.openapi;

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
}
