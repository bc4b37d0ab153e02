/*
 * Supplies spinner items from a generic list and draws both the closed spinner and each dropdown
 * row with the same single-text layout. The adapter keeps its own reference to the list, which
 * setList replaces, and its count and item lookups read that reference. Only String items get
 * their text set.
 */
package com.selsatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsatia.R;

import java.util.ArrayList;

/**
 * Custome adapter for spinner items.
 */
public class CustomSpinnerProfileAdapter<T> extends
        ArrayAdapter<T> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<T> objectList;
    private boolean isselected = false;
    private Context context;
    private boolean isDate = false;
    private final int SPINNER_COUNTRY = 1;
    private final int SPINNER_STATE = 2;
    private final int SPINNER_FAV_SPORT = 3;
    private final int SPINNER_FAV_TEAM = 4;
    private final int SPINNER_LANGUAGE = 5;
    private int SPINNER_TYPE;

    public CustomSpinnerProfileAdapter(Context context, int textViewResourceId, ArrayList<T> objects, boolean isDate, int SPINNER_TYPE) {
        super(context, textViewResourceId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.objectList = objects;
        this.isDate = isDate;
        this.SPINNER_TYPE = SPINNER_TYPE;
    }

    /**
     * Replaces only this adapter's reference. The base ArrayAdapter keeps the list given to the
     * constructor, so its own methods, such as add or filtering, still work on that list.
     */
    public void setList(ArrayList<T> objects) {
        this.objectList = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (objectList == null)
            return 0;
        return objectList.size();
    }


    @Override
    public T getItem(int position) {
        return objectList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row ( Called data size time )
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row ( Called data size time )
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // Inflating the layout for the custom Spinner
        View view = mLayoutInflater.inflate(R.layout.layout_durationlist_row, null);
        TextView tv = (TextView) view.findViewById(R.id.date_season_tv);
        // Zero resource ids remove any drawables the layout sets around the text.
        tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        T tempObj = objectList.get(position);
        // Items of other types leave the text view as the layout defines it.
        if (tempObj instanceof String) {
            tv.setText((String)objectList.get(position));
        }

        return view;
    }

}
