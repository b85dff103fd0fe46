// Stand-in for the chat app's (WeChat) open SDK: the holder of the messages exchanged with it.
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

    /** What the chat app starts an app's entry activity with. */
    public static class b_2 {
        /** WXAPIFactory.COMMAND_GET_MESSAGE or COMMAND_SEND_RESULT. */
        public int a;
        /** The transaction of a request for a message. */
        public String b;
        /** The error code of a share result: 0 success (-1 when absent). */
        public int c;
    }
}
