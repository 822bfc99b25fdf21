// Stand-in for Getui's one-tap sign-in SDK (com.g.gysdk): an answer, its msg a JSON text.
package com.g.gysdk;

public class GYResponse {
    private final String gyuid;
    private final String msg;

    GYResponse(String gyuid, String msg) {
        this.gyuid = gyuid;
        this.msg = msg;
    }

    public String getGyuid() { return gyuid; }
    public String getMsg() { return msg; }

    @Override
    public String toString() {
        return "GYResponse{gyuid=" + gyuid + ", msg=" + msg + "}";
    }
}
