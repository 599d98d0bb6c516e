// Stand-in for the Getui push SDK (com.igexin.sdk): the shared part of the tag and alias command
// results, a serial number and a result code.
package com.igexin.sdk.message;

class SnCodeCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    SnCodeCmdMessage(int action, String appid, String clientId, String sn, String code) {
        super(action, appid, clientId);
        this.sn = sn;
        this.code = code;
    }

    public String getSn() {
        return sn;
    }

    /** "0" is success; other values are the SDK's error codes. */
    public String getCode() {
        return code;
    }
}
