/*
 * Keeps the first child of the activity's content frame sized to the window's visible display
 * frame, so the content shrinks when part of the window is hidden. The constructor runs init,
 * which takes that child, caches its FrameLayout params and registers a global layout listener. On
 * each layout pass possiblyResizeChildOfContent measures the height through computeUsableHeight
 * and writes it into the cached params. The content view must be set before construction, because
 * init reads child 0 of android.R.id.content.
 */
package com.wellavia.wnl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    private boolean isImmersed = true;
    private View mChildOfContent;
    private int usableHeightPrevious = 0;
    private FrameLayout.LayoutParams frameLayoutParams;
    private int navigationBarHeight = -1;//非全面屏底部虚拟导航栏高度

    private Activity activity;

    public AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;
        init();
    }

    public void init() {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);

        // Runs on every global layout pass; a new layout is requested only when the usable height changed.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent(activity);
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent(Activity activity) {
        int usableHeightNow = computeUsableHeight();
        // On the first pass, when the previous height is 0, the height is applied without
        // comparison.
        if (usableHeightPrevious == 0) {
            frameLayoutParams.height = usableHeightNow;
        } else {
            if (usableHeightNow != usableHeightPrevious) {
                int screenHeight = mChildOfContent.getRootView().getHeight();
                int heightDifference = screenHeight - usableHeightNow;
                if (heightDifference < 0) {
                    // 横屏时根视图高度小于可用高度，改用宽度计算
                    screenHeight = mChildOfContent.getRootView().getWidth();
                    heightDifference = screenHeight - usableHeightNow;
                }
                // Example: a root height of 2000 and a usable height of 1200 give a difference of
                // 800, which is above 2000/4 = 500, so the height becomes 2000 - 800 = 1200.
                if (heightDifference > (screenHeight / 4)) {
                    frameLayoutParams.height = screenHeight - heightDifference;
                } else {
                    frameLayoutParams.height = usableHeightNow;
                }
            }
        }
        // requestLayout causes another global layout pass and another call here, so requesting
        // only on a change stops the cycle.
        if (usableHeightNow != usableHeightPrevious) mChildOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The -1 sentinel makes this record the bar height once, as the decor height minus the
        // visible frame bottom at the first measurement.
        if (navigationBarHeight == -1) {
            navigationBarHeight = activity.getWindow().getDecorView().getHeight() - r.bottom;
        }
        // With isImmersed set, the usable height is r.bottom, measured from the screen top, so the
        // area under a status bar counts; otherwise r.top is subtracted.
        if (isImmersed) {
            return r.bottom;
        } else {
            return (r.bottom - r.top);
        }
    }

    private int getNavigationBarHeight(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0){
            rs.getDimensionPixelSize(id);
        }
        return navigationBarHeight;
    }

}
