// Stand-in for Getui's one-tap sign-in SDK (com.g.gysdk): the login screen's views and listeners.
package com.g.gysdk;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class EloginActivityParam {
    public interface UIErrorListener {
        void onError(String msg);
    }

    Activity activity;
    TextView numberTextview;
    TextView sloganTextview;
    Button loginButton;
    CheckBox privacyCheckbox;
    TextView privacyTextview;
    UIErrorListener uiErrorListener;
    View.OnClickListener loginOnClickListener;

    public EloginActivityParam setActivity(Activity activity) { this.activity = activity; return this; }
    public EloginActivityParam setNumberTextview(TextView view) { numberTextview = view; return this; }
    public EloginActivityParam setSloganTextview(TextView view) { sloganTextview = view; return this; }
    public EloginActivityParam setLoginButton(Button button) { loginButton = button; return this; }
    public EloginActivityParam setPrivacyCheckbox(CheckBox checkbox) { privacyCheckbox = checkbox; return this; }
    public EloginActivityParam setPrivacyTextview(TextView view) { privacyTextview = view; return this; }
    public EloginActivityParam setUiErrorListener(UIErrorListener listener) { uiErrorListener = listener; return this; }
    public EloginActivityParam setLoginOnClickListener(View.OnClickListener listener) { loginOnClickListener = listener; return this; }
}
