/*
 * Shows a message in a banner TextView that slides down and, after LENGTH_SHORT milliseconds,
 * slides back up. The constructor finds error_tv under the given view, hides it and loads both
 * animations; showError does the rest. mErrorShown keeps a second message from replacing one still
 * on screen.
 */
package com.selsatia.Utility;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selsatia.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ErrorLayout {
    public static final long LENGTH_SHORT = 2500;
    public static final long LENGTH_LONG = 2500;
    public TextView mErrorTv;
    private final Handler handler = new Handler();
    private Animation mMoveUpAnim;
    private Animation mMoveDownAnim;
    /**
     * True from the moment a message is shown until the delayed slide-up runs; while it is true,
     * new non-empty messages are dropped.
     */
    private AtomicBoolean mErrorShown;


    public ErrorLayout(View v) {
        mErrorTv = (TextView) v.findViewById(R.id.error_tv);
        mErrorTv.setVisibility(View.GONE);
        mMoveUpAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.move_up);
        mMoveDownAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.move_down);
        mErrorShown = new AtomicBoolean(false);
    }

    public void showError(String errorText, boolean isGood) {
        mErrorTv.clearAnimation();

        // Empty or null text hides the banner at once but leaves mErrorShown and any pending
        // slide-up unchanged.
        if (TextUtils.isEmpty(errorText)) {
            mErrorTv.setVisibility(View.GONE);
        } else {
            if (!mErrorShown.get()) {
                mErrorShown.set(true);
                mErrorTv.setVisibility(View.VISIBLE);
                mErrorTv.setText(errorText);
                mErrorTv.clearAnimation();
                mErrorTv.startAnimation(mMoveDownAnim);
                // The Handler is bound to the looper of the thread that built this object, so the
                // slide-up runs on that thread.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mErrorTv.startAnimation(mMoveUpAnim);
                        mErrorShown.set(false);
                    }
                }, LENGTH_SHORT);
            }
        }
    }
}
