/*
 * Holds the tip dialog layout's text and its two buttons, found by id once in the constructor;
 * inflate builds the LinearLayout root without a parent, and getRoot returns it for display.
 */
package com.wellavia.getui.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavia.getui.R;

/**
 * View binding for gt_dialog_tip.xml, as Gradle's view binding would generate it.
 */
public final class GtDialogTipBinding {
    private final LinearLayout rootView;
    public final TextView tipContent;
    public final Button btnAgree;
    public final Button tipCloseBtn;

    private GtDialogTipBinding(LinearLayout rootView) {
        this.rootView = rootView;
        tipContent = rootView.findViewById(R.id.tip_content);
        btnAgree = rootView.findViewById(R.id.btn_agree);
        tipCloseBtn = rootView.findViewById(R.id.tip_close_btn);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GtDialogTipBinding inflate(LayoutInflater inflater) {
        // The cast throws unless the layout's root element is a LinearLayout.
        return new GtDialogTipBinding((LinearLayout) inflater.inflate(R.layout.gt_dialog_tip, null, false));
    }
}
