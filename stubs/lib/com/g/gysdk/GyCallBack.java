// Stand-in for Getui's one-tap sign-in SDK (com.g.gysdk), a sign-in service that is not rebuilt.
package com.g.gysdk;

public interface GyCallBack {
    void onSuccess(GYResponse response);

    void onFailed(GYResponse response);
}
