// Stand-in for Getui's one-tap sign-in SDK (com.g.gysdk), a sign-in service that is not rebuilt:
// the number is the phone's own line number (TelephonyManager), and a login issues a token that
// numberOfToken exchanges for that number, as the operator's server would for the app's server.
package com.g.gysdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GYManager {
    private static final GYManager INSTANCE = new GYManager();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private final String gyuid = UUID.randomUUID().toString();
    private Context context;
    private PreLoginResult preLoginResult;

    public static GYManager getInstance() {
        return INSTANCE;
    }

    public static String numberOfToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    public void init(Context context, GyCallBack callBack) {
        this.context = context.getApplicationContext();
        callBack.onSuccess(new GYResponse(gyuid, "{\"errorCode\":0}"));
    }

    /**
     * Does nothing here; in Getui's SDK it switches the SDK's debug logging.
     */
    public void setDebug(boolean debug) {
    }

    /**
     * Once set, a result stays valid here for the whole process, while Getui's SDK lets a
     * pre-login result expire.
     */
    public boolean isPreLoginResultValid() {
        return preLoginResult != null;
    }

    public PreLoginResult getPreLoginResult() {
        return preLoginResult;
    }

    @SuppressWarnings("MissingPermission")
    public void ePreLogin(int timeout, GyCallBack callBack) {
        String number = context == null ? null
                : ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if (TextUtils.isEmpty(number)) {
            callBack.onFailed(new GYResponse(gyuid, "{\"errorCode\":-20301}"));
            return;
        }
        preLoginResult = new PreLoginResult(number, "《认证服务条款》", "https://gysdk.example/terms.html");
        callBack.onSuccess(new GYResponse(gyuid, "{\"errorCode\":0}"));
    }

    public void eAccountLogin(EloginActivityParam param, int timeout, GyCallBack callBack) {
        if (preLoginResult == null) {
            callBack.onFailed(new GYResponse(gyuid, "{\"errorCode\":-20200}"));
            return;
        }
        String number = preLoginResult.number;
        param.numberTextview.setText(number.length() < 11 ? number
                : number.substring(0, number.length() - 8) + "****" + number.substring(number.length() - 4));
        param.sloganTextview.setText("认证服务由运营商提供");
        param.loginButton.setOnClickListener(v -> {
            try {
                param.loginOnClickListener.onClick(v);
            } catch (RuntimeException e) {
                param.uiErrorListener.onError(e.getMessage());
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, number);
            callBack.onSuccess(new GYResponse(gyuid, "{\"data\":{\"token\":\"" + token + "\"}}"));
        });
    }

    public static class PreLoginResult {
        final String number;
        private final String privacyName;
        private final String privacyUrl;

        PreLoginResult(String number, String privacyName, String privacyUrl) {
            this.number = number;
            this.privacyName = privacyName;
            this.privacyUrl = privacyUrl;
        }

        public String getPrivacyName() { return privacyName; }
        public String getPrivacyUrl() { return privacyUrl; }
    }
}
