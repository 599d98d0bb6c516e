// Stand-in for the Getui push SDK (com.igexin.sdk): the result of a bind alias command (action 10010).
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends SnCodeCmdMessage {
    public BindAliasCmdMessage(String appid, String clientId, String sn, String code) {
        super(10010, appid, clientId, sn, code);
    }
}
