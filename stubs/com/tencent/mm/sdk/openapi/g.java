// Stand-in for the chat app's (WeChat) open SDK: the holder of the "send message" request.
package com.tencent.mm.sdk.openapi;

public final class g {

    private g() {
    }

    /** A request to send a message to the chat app. */
    public static class a_2 {
        /** The transaction id the caller picks. */
        public String a;
        /** The message. */
        public WXMediaMessage b;
        /** The scene: 0 a chat, 1 the timeline. */
        public int c;
    }
}
