/*
 * Shows generated download links as list rows, each with the unit id, the description, three
 * timestamps and a download control. The link list arrives through setViewAllContentList, and
 * getView reuses row views through a holder kept in each view's tag. Each timestamp is shifted by
 * the device's offset from UTC, which is captured once in the constructor, and then printed with
 * the 12-hour display pattern. Tapping download passes the row's link model to the hosting
 * DirectDownloadActivity for its storage permission check.
 */
package com.selsatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsatia.DirectDownloadActivity;
import com.selsatia.R;
import com.selsatia.interfaces.CheckPermissionsInterface;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.DownloadLinkModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter for generated download links view
 *
 */
public class AvailableNewGeneratedLinkAdapter extends BaseAdapter {

    /**
     * The display pattern is an abbreviated month, the day, a four-digit year and a 12-hour clock
     * with an AM or PM marker. It is shared by every instance.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_STORE = new SimpleDateFormat("MMM-dd-yyyy_HH:mm");
    private ArrayList<DownloadLinkModel> mDownloadLinkArrayList;
    private Context context;
    private ArrayList<ContentUnitModel> mActiveUnits;
    private DirectDownloadActivity.DownloadURLListener mDownloadURLListener;
    private CheckPermissionsInterface checkPermissionsInterface;
    /**
     * This scratch calendar is reassigned for each of the three timestamps on every bind and
     * carries no state between rows.
     */
    private Calendar mTempCalObj;
    private LayoutInflater mLayoutInflater;
    private int mLocalOffset;

    /**
     * Constructor for Adapter.
     *
     * @param context
     * @param mDownloadURLListener
     * @param activeUnits
     */
    public AvailableNewGeneratedLinkAdapter(Context context, DirectDownloadActivity.DownloadURLListener mDownloadURLListener, ArrayList<ContentUnitModel> activeUnits, CheckPermissionsInterface checkPermissionsInterface) {
        this.context = context;
        this.mActiveUnits = activeUnits;
        this.mDownloadURLListener = mDownloadURLListener;
        this.checkPermissionsInterface = checkPermissionsInterface;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Local time zone offset in seconds
        mLocalOffset = Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis()) / 1000;

    }

    public void setViewAllContentList(ArrayList<DownloadLinkModel> downloadLinkArrayList) {
        this.mDownloadLinkArrayList = downloadLinkArrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mDownloadLinkArrayList == null) {
            return 0;
        }
        return mDownloadLinkArrayList.size();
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
        // The model is final so the download click listener below can capture this row's link.
        final DownloadLinkModel mTempObj = mDownloadLinkArrayList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.inflate_dowloaded_link_item_row, null);
            holder.mHeaderTv = (TextView) view.findViewById(R.id.invitaition_title_tv);
            holder.mDescTv = (TextView) view.findViewById(R.id.description_tv);
            holder.mCreatedDateTv = (TextView) view.findViewById(R.id.created_date_tv);
            holder.mClipStartDateTv = (TextView) view.findViewById(R.id.clip_start_date_tv);
            holder.mClipEndDateTv = (TextView) view.findViewById(R.id.clip_end_date_tv);
            holder.mDownloadTv = (TextView) view.findViewById(R.id.download_tv);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.mHeaderTv.setText("Unit Id:- " + mTempObj.getUnitId());
        // Concatenating with "" turns a null description into the text "null" instead of throwing.
        holder.mDescTv.setText("" + mTempObj.getDescription());

        mTempCalObj = Calendar.getInstance();
        // The offset seconds are added to the stored instant before formatting, so with an offset
        // of 3600 the shown time is one hour later than the raw instant would format. Each of the
        // three dates must be non-null for setTime.
        mTempCalObj.setTime(mTempObj.getCreated());
        mTempCalObj.add(Calendar.SECOND, mLocalOffset);
        holder.mCreatedDateTv.setText("Created Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));

        mTempCalObj = Calendar.getInstance();
        mTempCalObj.setTime(mTempObj.getClipStartTime());
        mTempCalObj.add(Calendar.SECOND, mLocalOffset);
        holder.mClipStartDateTv.setText("Clip Start Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));

        mTempCalObj = Calendar.getInstance();
        mTempCalObj.setTime(mTempObj.getClipEndTime());
        mTempCalObj.add(Calendar.SECOND, mLocalOffset);
        holder.mClipEndDateTv.setText("Clip End Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));


        // A new listener is attached on every bind, so a recycled row's button always downloads
        // the link it currently shows.
        holder.mDownloadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not a DirectDownloadActivity, the tap does nothing.
                if (context instanceof DirectDownloadActivity) {
                    ((DirectDownloadActivity)context).checkStoragePermissionAndDownload(mTempObj);

                }

            }
        });
        return view;
    }

    /**
     * Public class to hold the view.
     */
    public class ViewHolder {
        private TextView mHeaderTv;

        private TextView mCreatedDateTv;
        private TextView mDescTv;
        private TextView mClipStartDateTv;
        private TextView mClipEndDateTv;
        private TextView mDownloadTv;
    }
}
