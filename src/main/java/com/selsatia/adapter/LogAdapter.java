/*
 * Shows log entries in a list, one row per LogModel, with rows built on demand by getView. The
 * mode given to the constructor decides what each row shows: the request, the response and the
 * time, or else the exception text and the time. setViewAllContentList swaps in a new list and
 * triggers a redraw. Each row's views are looked up once and cached in a ViewHolder stored as the
 * row's tag.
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
import com.selsatia.constant.Constant;
import com.selsatia.model.LogModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter {
    /**
     * Display mode: REQUEST_LOG shows request and response, and any other value shows exception
     * text; the constructor always overwrites this default.
     */
    private int mType = Constant.REQUEST_LOG;
    private LayoutInflater minflater;
    private Context context;
    /**
     * Formats each entry's time as abbreviated month, day, year and 24-hour time, using the
     * default locale's month names.
     */
    private final SimpleDateFormat mLogSDF = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    private List<LogModel> mEventList;


    public LogAdapter(Context context, int type) {
        this.context = context;
        this.minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mType = type;
    }


    /**
     * The list is kept by reference rather than copied, and notifyDataSetChanged makes the list
     * view call getCount and getView again.
     */
    public void setViewAllContentList(List<LogModel> mEventList) {
        this.mEventList = mEventList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first setViewAllContentList call the list is null, so the adapter reports
        // zero rows and getView is not reached.
        if (mEventList == null) {
            return 0;
        } else {
            return mEventList.size();
        }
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

        LogModel logModel = mEventList.get(position);
        ViewHolder holder = null;
        // Only a fresh row pays for the inflate and the findViewById lookups, because recycled
        // rows take their holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.minflater.inflate(R.layout.log_row, null, false);
            holder.mTitile = (TextView) convertView.findViewById(R.id.invitaition_title_tv);
            holder.mSubTitle = (TextView) convertView.findViewById(R.id.invitaions_sub_title_tv);
            holder.mRuleTv = (TextView) convertView.findViewById(R.id.rule_tv);
            holder.mCameraIv = (ImageView) convertView.findViewById(R.id.camera_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String concatenation with "" means a null response appears as the text "null" instead of
        // failing.
        if (mType == Constant.REQUEST_LOG) {
            holder.mTitile.setText(logModel.mRequest);
            holder.mSubTitle.setText("" + logModel.mResponse);
            // mLogTime goes to the Date constructor, so it is read as milliseconds since the
            // epoch.
            holder.mRuleTv.setText("" + mLogSDF.format(new Date(logModel.mLogTime)));
        } else {
            holder.mTitile.setText(logModel.mException);
            holder.mSubTitle.setVisibility(View.GONE);
            holder.mRuleTv.setText("" + mLogSDF.format(new Date(logModel.mLogTime)));
        }

        return convertView;
    }

    public class ViewHolder {
        private TextView mTitile, mSubTitle;
        public TextView mRuleTv;
        public TextView mTime;
        public ImageView mCameraIv;
    }
}
