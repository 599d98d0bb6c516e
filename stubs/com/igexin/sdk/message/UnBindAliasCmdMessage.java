// Stand-in for the Getui push SDK (com.igexin.sdk): the result of a unbind alias command (action 10011).
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends SnCodeCmdMessage {
    public UnBindAliasCmdMessage(String appid, String clientId, String sn, String code) {
        super(10011, appid, clientId, sn, code);
    }
}
