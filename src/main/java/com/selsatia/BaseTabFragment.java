/*
 * Base fragment for tabs shown inside a PlayerFragmentActivity. On creation it picks up the host
 * activity and its header layout and builds a preferences object. Callers then pass in a content
 * unit through setUnit and a click listener, and subclasses read both from the protected fields.
 */
package com.selsatia;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatia.model.ContentUnitModel;
import com.dornelor.Header.HeaderLayout;

public abstract class BaseTabFragment extends Fragment {

    protected PlayerFragmentActivity mPlayerFragmentActivity;

    protected HeaderLayout mHeaderLayout;

    protected ContentUnitModel mContentUnitModel;

    protected selsaTiaPreferences mv5SystemsPreferences;

    protected OnContentClickListener mOnContentClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the host is any other activity, mPlayerFragmentActivity and mHeaderLayout stay
        // null, so subclasses must check them before use.
        if (getActivity() instanceof PlayerFragmentActivity) {
            mPlayerFragmentActivity = (PlayerFragmentActivity) getActivity();
            mHeaderLayout = mPlayerFragmentActivity.getHeaderLayout();
        }

        mv5SystemsPreferences = new selsaTiaPreferences(getActivity());

    }

    public void setUnit(ContentUnitModel unit) {
        mContentUnitModel = unit;
    }

    public interface OnContentClickListener {
        void onClick(View v);
    }

    public void setOnContentClickListener(OnContentClickListener onContentClickListener) {
        mOnContentClickListener = onContentClickListener;
    }
}
