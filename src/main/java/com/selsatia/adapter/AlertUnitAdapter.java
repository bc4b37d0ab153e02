/*
 * Binds a list of alert event models to list rows and reuses row views through a holder kept in
 * each view's tag. Callers hand over the list with setViewAllContentList, which asks the list view
 * to redraw. getView then fills each row with the incident id, a label that falls back to the unit
 * id, and the start time formatted for the unit's time zone. Each row also gets an object and
 * activity line, an icon chosen by incident type or clip status, and a relative elapsed time. A
 * static helper re-renders a date string from a caller's format into the shared UTC pattern.
 */
package com.selsatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.R;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.constant.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for alert events view
 *
 */
public class AlertUnitAdapter extends BaseAdapter {

    /**
     * Static formatter shared by every instance and by getCreated; its zone is UTC from the start,
     * so output always carries the literal 'Z' in UTC.
     */
    private static final SimpleDateFormat mOutputSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
    static {
        mOutputSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * The list is held by reference as given. While it is null, getCount reports zero rows, so
     * getView is never asked for a row.
     */
    private List<ALertUnitModel> mEventList;

    private Context context;
    private String mUnitLabel = "";

    private LayoutInflater mInflater;


    /**
     * Constructor for Adapter.
     *
     * @param context Context of Activity shows the list.
     */
    public AlertUnitAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the units.
     *
     * @param mEventList List of event unit which needs to be shown in List.
     */
    public void setViewAllContentList(List<ALertUnitModel> mEventList) {
        this.mEventList = mEventList;
        // This makes the attached list view call getCount and getView again. Because the list is
        // held by reference, later edits to it need another change notification before the view
        // shows them.
        notifyDataSetChanged();
    }

    public void setUnitLabel(String unitLabel) {
        this.mUnitLabel = unitLabel;
    }

    @Override
    public int getCount() {
        if (mEventList == null) {
            return 0;
        }
        return mEventList.size();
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
        ALertUnitModel mTempEventObject = mEventList.get(position);
        // A new row inflates the layout and caches every child lookup in a holder stored as the
        // tag. A recycled row takes its holder back from the tag, so findViewById runs only once
        // per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.inflate_invitation_new_row,
                    null, false);

            holder.mTitle = (TextView) view.findViewById(R.id.invitaition_title_tv);
            holder.mSubTitle = (TextView) view.findViewById(R.id.invitaions_sub_title_tv);
            holder.mRuleTv = (TextView) view.findViewById(R.id.rule_tv);
            holder.mCameraIv = (ImageView) view.findViewById(R.id.camera_iv);
            holder.labelTv = (TextView) view.findViewById(R.id.label_tv);
            holder.timeElapsedView = (TextView) view.findViewById(R.id.time_elapsed_tv);
            // This is set only when the row is created. Nothing in this adapter hides it, so
            // recycled rows stay visible.
            holder.timeElapsedView.setVisibility(View.VISIBLE);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        String label = mTempEventObject.getUnitLabel();
        // A null or empty label falls back to the unit id, so a label of "" with unit id "U7"
        // shows "U7".
        if (label == null || label.length() < 1) {
            label = mTempEventObject.getmUnitId();
        }


        holder.mTitle.setText("Event  ID: " + mTempEventObject.mIncidentId);
        holder.labelTv.setText(label);
        // The alert content must be non-null because its unit time zone drives the displayed start
        // time.
        String eventTime = V5DateUtils.getDefaultDateTimeStringForDisplay(mTempEventObject.getmStartTime(), mTempEventObject.getmAlertContent().getUnitTimeZone(), context);
        holder.mSubTitle.setText(eventTime);
        String display = mTempEventObject.mObject + " " + mTempEventObject.mActivity;
        // Both parts must be non-null. Object "Person" with an empty activity shows "Person " with
        // a trailing space; the row reads "N/A" only when both are empty.
        if (mTempEventObject.mObject.length() == 0 && mTempEventObject.mActivity.length() == 0) {
            display = "N/A";
        }
        holder.mRuleTv.setText(display);

        holder.labelTv.setVisibility(View.VISIBLE);

        // Every branch sets an image, so a recycled row never keeps the previous row's icon. The
        // two GSL types get their own icons; all other types show a yellow camera when a clip
        // exists and a grey one otherwise.
        if (mTempEventObject.getmIncidentType() == Constant.ALERT_GSL_SINGLE_SHOT || mTempEventObject.getmIncidentType() == Constant.ALERT_GSL_FUSION) {
            if (mTempEventObject.getmIncidentType() == Constant.ALERT_GSL_SINGLE_SHOT)
                holder.mCameraIv.setImageResource(R.drawable.gsl_alert_single_shot);
            else
                holder.mCameraIv.setImageResource(R.drawable.gsl_alert_fusion);
        } else {
            holder.mCameraIv.setImageResource(mTempEventObject.mClipStatus ? R.drawable.ic_yellow_camera : R.drawable.ic_grey_camera);
        }
        holder.timeElapsedView.setText(V5DateUtils.getRelativeTimeSpanString(mTempEventObject.getmStartTime()));

        return view;
    }

    /**
     * public static method for calculating the created time.
     *
     * @param sdf         Simple date format.
     * @param InputString Date input as a string.
     * @return Return the date as a string.
     */
    public static String getCreated(SimpleDateFormat sdf, String InputString) {
        // The input is parsed with the caller's formatter and re-formatted through the shared UTC
        // formatter, so an input read as 10:00 by a formatter set to UTC+2 comes back as 08:00
        // with the trailing Z. A null input returns null, and an unparsable one prints the stack
        // trace and returns the input unchanged.
        String Created = null;
        if (InputString != null) {
            Date CurrentDate = null;
            try {
                CurrentDate = sdf.parse(InputString);

                Created = mOutputSDF.format(CurrentDate);

            } catch (ParseException e) {
                e.printStackTrace();
                Created = InputString;
            }
        } else {
            Created = InputString;
        }
        return Created;
    }

    /**
     * Public class to hold the view.
     */
    public class ViewHolder {
        private TextView mTitle;
        private TextView mSubTitle;
        public TextView mTime;
        public ImageView mCameraIv;
        public TextView mRuleTv;
        public TextView labelTv;
        public TextView timeElapsedView;

    }
}
