/*
 * Lists units as rows showing the unit id and label, with "N/A" for a missing value, plus an icon
 * chosen per unit. Binding a row also stores that unit's label in preferences under its id.
 * Tapping the icon opens the more-info screen for that unit. Tapping the details area logs an
 * analytics "select_unit" event with the unit's status and opens the player over the whole unit
 * list, starting at the tapped unit. getUnits hands out a new list, optionally limited to online
 * units.
 */
package com.selsatia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.PlayerFragmentActivity;
import com.selsatia.R;
import com.selsatia.UnitMoreInfoActivity;
import com.selsatia.Utility.ImageUtils;
import com.selsatia.constant.Constant;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.selsaTiaPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Units View
 *
 */
public class ContentListAdapter extends BaseAdapter {

    private List<ContentUnitModel> mUnitList;

    private Context context;
    private LayoutInflater mInflater;
    /**
     * The analytics instance is obtained once from the constructor's context and used by every
     * row's click handler.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Constructor for Adapter.
     *
     * @param context Context of Activity shows the list.
     */
    public ContentListAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Set the units.
     *
     * @param unitList List of units which needs to be shown in List.
     */
    public void setViewAllContentList(List<ContentUnitModel> unitList) {
        this.mUnitList = unitList;
        notifyDataSetChanged();
    }

    /**
     * Always returns a new list, which is empty when no units are set, so callers can add or
     * remove entries without touching the adapter's list; the unit objects themselves are shared.
     * With onlyActive, only units whose status equals the online constant are kept, so statuses
     * online, offline, online give two units.
     */
    public ArrayList<ContentUnitModel> getUnits(boolean onlyActive) {
        ArrayList<ContentUnitModel> list = new ArrayList<>();
        if (mUnitList != null) {
            if (onlyActive) {
                for (ContentUnitModel unit : mUnitList) {
                    if (unit.getmStatus() == Constant.ONLINE_UNIT_STATUS)
                        list.add(unit);
                }
            } else {
                for (ContentUnitModel unit : mUnitList) {
                    list.add(unit);
                }

            }
        }
        return list;
    }

    @Override
    public int getCount() {
        if (mUnitList == null) {
            return 0;
        }
        return mUnitList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.inflate_invitation_new_row,
                    null, false);
            // The details container and the icon are separate click targets, each wired below.
            holder.unitDetailsContainer = (LinearLayout) view.findViewById(R.id.unit_details_container_ll);
            holder.mTitle = (TextView) view.findViewById(R.id.invitaition_title_tv);
            holder.mSubTitle = (TextView) view.findViewById(R.id.invitaions_sub_title_tv);
            holder.mRuleTv = (TextView) view.findViewById(R.id.rule_tv);
            holder.mCameraIv = (ImageView) view.findViewById(R.id.camera_iv);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final ContentUnitModel contentUnit = mUnitList.get(position);


        String unitId = contentUnit.getmUnitId() != null && !contentUnit.getmUnitId().isEmpty() ? contentUnit.getmUnitId() : "N/A";
        String unitLabel = contentUnit.getmLabel() != null && !contentUnit.getmLabel().isEmpty() ? contentUnit.getmLabel() : "N/A";

        // This runs on every bind, including re-binds while scrolling. It stores the raw id and
        // label, not the "N/A" substitutes.
        selsaTiaPreferences preferences = new selsaTiaPreferences(context);
        preferences.setUnitLabel(contentUnit.getmUnitId(), contentUnit.getmLabel());
        holder.mTitle.setText(unitId);
        holder.mSubTitle.setText(unitLabel);
        holder.mCameraIv.setImageResource(ImageUtils.getIconResourceIdForUnit(contentUnit));
        // The row layout is the same one the alert list uses, so the rule line is hidden here.
        holder.mRuleTv.setVisibility(View.GONE);
        // Listeners are set anew on each bind, so a recycled row acts on the unit it now shows.
        holder.mCameraIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moreInfoActivity = new Intent(context, UnitMoreInfoActivity.class);
                moreInfoActivity.putExtra("selected_unit", contentUnit);
                context.startActivity(moreInfoActivity);
            }
        });

        holder.unitDetailsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("unit_status", contentUnit.getmStatus());
                mFirebaseAnalytics.logEvent("select_unit", bundle);
                // indexOf matches by equals and returns the first match, so tapping the third row
                // gives 2 unless an earlier unit equals it.
                ArrayList<ContentUnitModel> units = getUnits(false);
                int startPosition = units.indexOf(contentUnit);
                context.startActivity(PlayerFragmentActivity.getIntent(context, units, startPosition));
            }
        });

        return view;
    }


    /**
     * Public class to hold the view.
     */
    public class ViewHolder {
        private TextView mTitle;
        private TextView mSubTitle;
        public TextView mTime;
        public ImageView mCameraIv;
        private LinearLayout unitDetailsContainer;
        private TextView mRuleTv;
    }
}
