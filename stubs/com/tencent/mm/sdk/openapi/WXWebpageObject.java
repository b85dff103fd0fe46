// Stand-in for the chat app's (WeChat) open SDK: the web page a message points at.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
