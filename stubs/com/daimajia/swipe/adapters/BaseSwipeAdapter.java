// Stand-in for the SwipeLayout library's BaseSwipeAdapter: a list adapter whose rows hold a
// SwipeLayout; a row is generated once and filled on every bind, and opening one row closes the
// row that was open.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final List<SwipeLayout> mOpenLayouts = new ArrayList<>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                // Only one row stays open here, with no way to allow several open rows as the
                // library's Multiple mode does.
                swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        for (SwipeLayout other : new ArrayList<>(mOpenLayouts)) {
                            if (other != layout) {
                                other.close();
                            }
                        }
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        mOpenLayouts.add(layout);
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        mOpenLayouts.remove(layout);
                    }
                });
            }
        }
        fillValues(position, v);
        return v;
    }
}
