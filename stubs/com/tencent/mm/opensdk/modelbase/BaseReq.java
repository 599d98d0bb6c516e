// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a request the app sends to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    /** The SDK's command type: 1 sign-in (SendAuth), 2 share (SendMessageToWX). */
    public abstract int getType();
}
