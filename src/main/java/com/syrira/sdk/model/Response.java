package com.syrira.sdk.model;

/**
 * An HTTP answer: its status code and body.
 */
public class Response {

    /**
     * The code is -1 when HttpSDKManager could not complete the post.
     */
    private final int mCode;
    private final String mBody;

    public Response(int code, String body) {
        mCode = code;
        mBody = body;
    }

    public int getCode() {
        return mCode;
    }

    public String getBody() {
        return mBody;
    }
}
