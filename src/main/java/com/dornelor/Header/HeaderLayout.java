/*
 * Wraps an inflated header view and drives its left icon, title, right icon button, right text,
 * right progress bar and shadow view. The constructor looks up each child once and hides the five
 * content children, so nothing shows until a setHeader or setHeaderWithRightHasIcon call decides
 * what the header holds. setListener wires the clicks, and the two setProgress forms swap the bar
 * with either the right icon or the right text. All state lives in the child views; no field is
 * reassigned after construction.
 */
package com.dornelor.Header;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.R;

public class HeaderLayout {
    /**
     * Root of the header; the background setters act on it, so a colour or drawable covers the
     * whole bar.
     */
    public View containerView;
    /**
     * Looked up as an ImageButton but held as an ImageView; only its image and visibility are set,
     * and setListener attaches no listener to it.
     */
    public ImageView mLeftIb;
    public TextView mTitleTv, mRightTv;
    public ProgressBar mRightPb;
    public ImageButton mRightIb;
    /**
     * Left tap target: setListener attaches the left listener to this layout, not to mLeftIb.
     */
    private RelativeLayout mLeftClickIb;
    /**
     * Only setShadowVisibility changes this view; the constructor leaves its visibility as
     * inflated.
     */
    private View mDropShowView;
    /**
     * Sentinel meaning no resource in the header setters; Android never issues 0 as a resource id,
     * so it cannot clash with a real one.
     */
    public static final int RES_NONE = 0;

    public HeaderLayout(View view)
    {
        containerView = view;

        mLeftIb = (ImageButton) view.findViewById(R.id.left_ib_click);
        mLeftClickIb = (RelativeLayout) view.findViewById(R.id.left_ib);
        mRightIb = (ImageButton) view.findViewById(R.id.right_ib);
        mRightPb = (ProgressBar) view.findViewById(R.id.right_pb);
        mTitleTv = (TextView) view.findViewById(R.id.title_tv);
        mRightTv = (TextView) view.findViewById(R.id.right_tv);
        mDropShowView = view.findViewById(R.id.drop_show_view);

        // Every content child starts GONE and takes no space; the setters later use INVISIBLE,
        // which hides a child but keeps its room in the layout.
        mLeftIb.setVisibility(View.GONE);
        mRightIb.setVisibility(View.GONE);
        mRightPb.setVisibility(View.GONE);
        mTitleTv.setVisibility(View.GONE);
        mRightTv.setVisibility(View.GONE);
    }
    /**
     * true shows the spinner and removes the right icon button, false does the reverse; unlike
     * setProgress(int), it leaves the right text alone.
     */
    public void setProgress(boolean isSet) {
        if (isSet) {
            mRightPb.setVisibility(View.VISIBLE);
            mRightIb.setVisibility(View.GONE);
        } else {
            mRightPb.setVisibility(View.GONE);
            mRightIb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands out the right text view so callers can read or restyle it directly.
     */
    public TextView getRightTextValue()
    {
        return mRightTv;
    }

    /**
     * Text-style header: a non-zero right id is used as a string resource for mRightTv, and the
     * icon button ends INVISIBLE in both branches, so the VISIBLE set first never outlasts this
     * call. For example, setHeader(icon, title, RES_NONE) shows the icon and the title and hides
     * both right views.
     */
    public void setHeader(int leftIconResId, int titleResId, int rightIconResId) {

        mRightIb.setVisibility(View.VISIBLE);

        if (leftIconResId != RES_NONE) {
            mLeftIb.setVisibility(View.VISIBLE);
            mLeftIb.setImageResource(leftIconResId);
        } else {
            mLeftIb.setVisibility(View.INVISIBLE);
        }
        if (titleResId != RES_NONE) {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(titleResId);
        } else {
            mTitleTv.setVisibility(View.INVISIBLE);
        }
        if (rightIconResId != RES_NONE) {
            mRightIb.setVisibility(View.INVISIBLE);
            mRightTv.setVisibility(View.VISIBLE);
            mRightTv.setText(rightIconResId);
        } else {
            mRightIb.setVisibility(View.INVISIBLE);
            mRightTv.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Scales only the right icon button; passing 1f and 1f restores its normal size.
     */
    public void rescaleImage(float x, float y)
    {
        mRightIb.setScaleX(x);
        mRightIb.setScaleY(y);

    }

    /**
     * Same as the int-title form, except that a null title, not RES_NONE, hides the title. When
     * rightIconResId is RES_NONE only mRightTv is hidden, so the icon button keeps the VISIBLE set
     * at the start.
     */
    public void setHeader(int leftIconResId, String titleStr, int rightIconResId) {

        mRightIb.setVisibility(View.VISIBLE);

        if (leftIconResId != RES_NONE) {
            mLeftIb.setVisibility(View.VISIBLE);
            mLeftIb.setImageResource(leftIconResId);
        } else {
            mLeftIb.setVisibility(View.INVISIBLE);
        }
        if (titleStr != null) {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(titleStr);
        } else {
            mTitleTv.setVisibility(View.INVISIBLE);
        }
        if (rightIconResId != RES_NONE) {
            mRightIb.setVisibility(View.INVISIBLE);
            mRightTv.setVisibility(View.VISIBLE);
            mRightTv.setText(rightIconResId);
        } else {
            mRightTv.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Icon-style header: the right id is an image for mRightIb, and mRightTv is always hidden.
     */
    public void setHeaderWithRightHasIcon(int leftIconResId, int titleResId, int rightIconResId) {
        mRightTv.setVisibility(View.INVISIBLE);

        if (leftIconResId != RES_NONE) {
            mLeftIb.setVisibility(View.VISIBLE);
            mLeftIb.setImageResource(leftIconResId);
        } else {
            mLeftIb.setVisibility(View.INVISIBLE);
        }
        if (titleResId != RES_NONE) {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(titleResId);
        } else {
            mTitleTv.setVisibility(View.INVISIBLE);
        }
        if (rightIconResId != RES_NONE) {
            mRightIb.setVisibility(View.VISIBLE);
            mRightIb.setImageResource(rightIconResId);
        } else {
            mRightIb.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * String-title form of the icon-style header; a null titleStr hides the title.
     */
    public void setHeaderWithRightHasIcon(int leftIconResId, String titleStr, int rightIconResId) {
        mRightTv.setVisibility(View.INVISIBLE);

        if (leftIconResId != RES_NONE) {
            mLeftIb.setVisibility(View.VISIBLE);
            mLeftIb.setImageResource(leftIconResId);
        } else {
            mLeftIb.setVisibility(View.INVISIBLE);
        }
        if (titleStr != null) {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(titleStr);
        } else {
            mTitleTv.setVisibility(View.INVISIBLE);
        }
        if (rightIconResId != RES_NONE) {
            mRightIb.setVisibility(View.VISIBLE);
            mRightIb.setImageResource(rightIconResId);
        } else {
            mRightIb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Leaves the listener on mRightTv as it was; pass null to clear a listener.
     */
    public void setListener(View.OnClickListener leftOnClickListener,
                            View.OnClickListener rightOnClickListener) {
        mLeftClickIb.setOnClickListener(leftOnClickListener);
        mRightIb.setOnClickListener(rightOnClickListener);
    }

    /**
     * Argument order differs from the two-argument form: the right text listener comes first, then
     * left, then the right icon.
     */
    public void setListener(View.OnClickListener rightTextClickListener,
                            View.OnClickListener leftOnClickListener, View.OnClickListener rightOnClickListener) {
        mLeftClickIb.setOnClickListener(leftOnClickListener);
        mRightTv.setOnClickListener(rightTextClickListener);
        mRightIb.setOnClickListener(rightOnClickListener);
    }

    /**
     * Shows the bar only strictly between 0 and 100: 50 shows the bar and hides the right text,
     * while 0 or 100 hide the bar and show the text. The icon button is not touched.
     */
    public void setProgress(int value) {
        if (value > 0 && value < 100) {
            mRightPb.setVisibility(View.VISIBLE);
            mRightTv.setVisibility(View.GONE);
        } else {
            mRightPb.setVisibility(View.GONE);
            mRightTv.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Takes a packed ARGB colour int, not a resource id.
     */
    public void setBackGroundColor(int x)
    {
        containerView.setBackgroundColor(x);
    }
    /**
     * Also a colour int; a resource id passed here would be read as a colour value.
     */
    public void setTitleColor(int x)
    {
        mTitleTv.setTextColor(x);
    }

    public void setBackGroundDrawable(Drawable x)
    {
        containerView.setBackgroundDrawable(x);
    }
    /**
     * false uses GONE, so the hidden shadow takes no space.
     */
    public void setShadowVisibility(boolean x)
    {
        mDropShowView.setVisibility(x ? View.VISIBLE : View.GONE);
    }


}
