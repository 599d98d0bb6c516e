// Stand-in for the Getui push SDK (com.igexin.sdk): the result of a set tag command (action 10009).
package com.igexin.sdk.message;

public class SetTagCmdMessage extends SnCodeCmdMessage {
    public SetTagCmdMessage(String appid, String clientId, String sn, String code) {
        super(10009, appid, clientId, sn, code);
    }
}
