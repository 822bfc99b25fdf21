/*
 * Holds the views of the direct-login screen's layout, each looked up once by id when the binding
 * is built. inflate creates the FrameLayout root without a parent and wraps it, and getRoot hands
 * that root to whoever sets it as content. The fields are assigned only in the constructor, so
 * they stay fixed for the life of the binding.
 */
package com.wellavia.getui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavia.getui.R;

/**
 * View binding for gt_activity_direct_login.xml, as Gradle's view binding would generate it.
 */
public final class GtActivityDirectLoginBinding {
    private final FrameLayout rootView;
    public final ImageView ivLogo;
    public final TextView tvLogoText;
    public final TextView tvNumber;
    public final TextView tvSlogan;
    public final Button btnLogin;
    public final CheckBox cbPrivacy;
    public final TextView tvPrivacy;
    public final TextView tvOtherLogin;
    public final View loading;
    public final LinearLayout privacyCl;

    private GtActivityDirectLoginBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // An id missing from the layout leaves its field null, because findViewById returns null
        // rather than throwing.
        ivLogo = rootView.findViewById(R.id.iv_logo);
        tvLogoText = rootView.findViewById(R.id.tv_logo_text);
        tvNumber = rootView.findViewById(R.id.tv_number);
        tvSlogan = rootView.findViewById(R.id.tv_slogan);
        btnLogin = rootView.findViewById(R.id.btn_login);
        cbPrivacy = rootView.findViewById(R.id.cb_privacy);
        tvPrivacy = rootView.findViewById(R.id.tv_privacy);
        tvOtherLogin = rootView.findViewById(R.id.tv_other_login);
        loading = rootView.findViewById(R.id.loading);
        privacyCl = rootView.findViewById(R.id.privacy_cl);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static GtActivityDirectLoginBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent and attachToRoot false returns the layout's own root, and
        // the cast throws ClassCastException unless that root is a FrameLayout.
        return new GtActivityDirectLoginBinding(
                (FrameLayout) inflater.inflate(R.layout.gt_activity_direct_login, null, false));
    }
}
