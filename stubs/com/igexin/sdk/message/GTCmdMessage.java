// Stand-in for the Getui push SDK (com.igexin.sdk): the result of a push command, as delivered to
// GTIntentService.onReceiveCommandResult.
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTCmdMessage implements Serializable {
    private final int action;
    private final String appid;
    private final String clientId;

    public GTCmdMessage(int action, String appid, String clientId) {
        this.action = action;
        this.appid = appid;
        this.clientId = clientId;
    }

    /** 10006 feedback, 10009 set tag, 10010 bind alias, 10011 unbind alias. */
    public int getAction() {
        return action;
    }

    public String getAppid() {
        return appid;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{action=" + action + ", appid=" + appid + ", cid=" + clientId + "}";
    }
}
