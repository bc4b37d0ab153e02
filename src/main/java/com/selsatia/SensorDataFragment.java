/*
 * Shows the latest sensor reading of one unit: its ID, sensor time, temperature, four power
 * sources, GPS position and fix state. The unit comes from the factory method or, if the system
 * recreates the fragment, from its arguments. onAttach keeps the context, builds the request
 * object and sets the UTC formatter before onCreateView runs, because onCreateView finds the
 * views, wires the header, refresh and map handlers, and then starts the first load. Each load,
 * whether first or from pull-to-refresh, uses the current time as its start time, fills the views
 * from the first item of the reply, and leaves that reading in a field for the map screen.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.SensorDataModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetSensorData;
import com.dornelor.server.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataFragment extends Fragment
{
    private HeaderLayout mHeaderLayout;

    private Context context;

    /**
     * Made once per attach and reused by every load, so each load sets its listener on the same
     * object.
     */
    GetSensorData sensorDataRequest;

    private TextView unitIdValueTv;

    private TextView sensorTimeValueTv;

    private TextView temperatureValueTv;

    private TextView voltSrc0ValueTv;

    private TextView voltSrc1ValueTv;

    private TextView voltSrc2ValueTv;

    private TextView voltSrc3ValueTv;

    private TextView gpsTimeTv;

    private TextView gpsLatTv;

    private TextView gpsLongTv;

    private TextView gpsNoFixTv;

    private ImageView unitFeatureValueIv;

    private TextView unitFeatureValueTv;

    private TextView shockXTv;

    private TextView shockYTv;

    private TextView shockZTv;

    private TextView domainIdValueTv;

    private ContentUnitModel unitModel;

    /**
     * Formats the request's start time; its time zone is set to UTC in onAttach, so Z comes out as
     * +0000, giving text such as "yyyy-MM-dd HH:mm:ss+0000".
     */
    private final SimpleDateFormat mInputSDF= new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

    private LinearLayout openMapsLv;

    private TextView sensorDataMsgTv;

    private ScrollView sensorDataScrollView;

    private SwipeRefreshLayout mPullToRefreshSrl;

    /**
     * The reading from the last load that parsed; the map button passes its GPS data on.
     */
    private SensorDataModel unitSensorData;


    public SensorDataFragment(){}

    public static SensorDataFragment getNewSensorDataFragment(ContentUnitModel contentUnit)
    {
        SensorDataFragment sensorDataFragment = new SensorDataFragment();
        sensorDataFragment.setUnitModel(contentUnit);
        // Kept in the arguments too, so a fragment the system recreates gets its unit back.
        Bundle arguments = new Bundle();
        arguments.putParcelable("selected_unit", contentUnit);
        sensorDataFragment.setArguments(arguments);
        return sensorDataFragment;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // The factory sets the unit directly, so the arguments are read only when that field is
        // empty, as after the system recreates the fragment.
        if (unitModel == null && getArguments() != null)
            unitModel = getArguments().getParcelable("selected_unit");
        sensorDataRequest = new GetSensorData(context);
        // Must happen here, before onCreateView formats the first start time.
        mInputSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    private void getSensorData(Context context, ContentUnitModel contentUnit, String startTime)
    {
        // The message view says "loading" until a reply arrives, and it is hidden only after data
        // is shown.
        sensorDataMsgTv.setText(R.string.loading_sensor_data);
        sensorDataMsgTv.setVisibility(View.VISIBLE);
        sensorDataRequest.getSensorDataForUnit(contentUnit.getmUnitId(),"pcSensorData",1,30,startTime);
        sensorDataRequest.setRequestListener(new BaseRequest.RequestListener()
        {
            @Override
            public void onComplete(boolean status, Object response, int apiIdentifier)
            {
                // The refresh spinner stops on every reply, good or bad.
                mPullToRefreshSrl.setRefreshing(false);
                if (status) {
                    try {
                        JSONObject jObject=new JSONObject((String)response);

                        // Only the first item of "apiData" is shown; any further items are
                        // ignored.
                        JSONArray sensorDataArray = jObject.optJSONArray("apiData");
                        if (sensorDataArray.length() > 0)
                        {
                            unitSensorData = SensorDataModel.getSensorDataModelFromJSONResponse(sensorDataArray.getJSONObject(0));
                            // When the parsed model is null, nothing else changes and the message
                            // view keeps its current text.
                            if(unitSensorData != null)
                            {
                                displaySensorData(unitSensorData);
                                sensorDataMsgTv.setVisibility(View.GONE);
                                sensorDataScrollView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // An empty array counts as a failed load: toast, error text, data
                            // hidden.
                            Toast.makeText(context, "Error occurred while fetching sensor data",
                                    Toast.LENGTH_LONG).show();
                            sensorDataMsgTv.setText(R.string.error_fetching_sensor_data);
                            sensorDataScrollView.setVisibility(View.GONE);
                        }
                    }
                    catch (JSONException jEx)
                    {
                        Toast.makeText(context, "Error occurred while fetching sensor data",
                                Toast.LENGTH_LONG).show();
                        sensorDataMsgTv.setText(R.string.error_fetching_sensor_data);
                        sensorDataScrollView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // A failed request shows the error text but no toast, unlike the empty or
                    // unparsable cases above.
                    sensorDataMsgTv.setText(R.string.error_fetching_sensor_data);
                    sensorDataScrollView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initViewObjects(View view)
    {
        unitIdValueTv = (TextView) view.findViewById(R.id.unit_id_value_tv);
        sensorTimeValueTv = (TextView) view.findViewById(R.id.sensor_time_value_tv);
        temperatureValueTv = (TextView) view.findViewById(R.id.temperature_value_tv);
        voltSrc0ValueTv = (TextView) view.findViewById(R.id.source_0_value_tv);
        voltSrc1ValueTv = (TextView) view.findViewById(R.id.source_1_value_tv);
        voltSrc2ValueTv = (TextView) view.findViewById(R.id.source_2_value_tv);
        voltSrc3ValueTv = (TextView) view.findViewById(R.id.source_3_value_tv);

        gpsTimeTv = (TextView) view.findViewById(R.id.gps_time_value_tv);
        gpsLatTv = (TextView) view.findViewById(R.id.latitude_value_tv);
        gpsLongTv = (TextView) view.findViewById(R.id.longitude_value_tv);
        gpsNoFixTv = (TextView) view.findViewById(R.id.no_fix_value_tv);
        openMapsLv = (LinearLayout) view.findViewById(R.id.open_maps_lv);
        sensorDataMsgTv = (TextView) view.findViewById(R.id.sensor_data_message_tv);
        sensorDataScrollView = (ScrollView) view.findViewById(R.id.sensor_data_scroll_view);
        mPullToRefreshSrl = view.findViewById(R.id.pull_to_refresh_sensor_data);
        // A refresh loads again in the same way as the first load, with the time of the pull as
        // its start time.
        mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String pullToRefreshDateStr = mInputSDF.format(Calendar.getInstance().getTime());
                getSensorData(context,unitModel,pullToRefreshDateStr);
            }
        });

        openMapsLv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen gets the unit ID and the GPS data of the last load that parsed.
                Intent intent = new Intent(context, MapsSubActivity.class);
                intent.putExtra("unitId",unitModel.getmUnitId());
                intent.putExtra("gpsObject",unitSensorData.getGpsData());
                intent.putExtra("SourceActivity", UnitMoreInfoActivity.class.getSimpleName());
                startActivity(intent);
            }
        });


        mHeaderLayout.setHeader(R.drawable.back_arrow, R.string.sensor_data, 0);
        // Of the three header listeners only the second acts, and it goes back.
        mHeaderLayout.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }



    private void displaySensorData(SensorDataModel sensorDataModel)
    {
        unitIdValueTv.setText(sensorDataModel.getUnitId());

        // The unit's zone text is appended to "GMT", so "+05:30" gives "GMT+05:30"; Java's
        // TimeZone falls back to GMT for an ID it cannot parse.
        String displayTimeZone="GMT"+unitModel.getmTimeZone();
        TimeZone timeZone= TimeZone.getTimeZone(displayTimeZone);

        sensorTimeValueTv.setText(V5DateUtils.getDefaultDateTimeStringForDisplay(sensorDataModel.getSensorTime(), timeZone,context));

        int temperature = sensorDataModel.getTemperatureSensorData().getTemperature();
        // The integer temperature is followed by a degree Celsius sign.
        temperatureValueTv.setText(String.valueOf(temperature)+" \u2103");

        // Each source reads as voltage, "V", then the current in brackets, so 12.5 and 0.3 give
        // "12.5V (0.3)".
        String voltage0String =
                sensorDataModel.getPowerSourceData().getVoltage0() + "V" + " (" +
                        sensorDataModel.getPowerSourceData().getCurrent0() + ")";
        voltSrc0ValueTv.setText(voltage0String);

        String voltage1String =
                sensorDataModel.getPowerSourceData().getVoltage1() + "V" + " (" +
                        sensorDataModel.getPowerSourceData().getCurrent1() + ")";
        voltSrc1ValueTv.setText(voltage1String);

        String voltage2String =
                sensorDataModel.getPowerSourceData().getVoltage2() + "V" + " (" +
                        sensorDataModel.getPowerSourceData().getCurrent2() + ")";
        voltSrc2ValueTv.setText(voltage2String);

        String voltage3String =
                sensorDataModel.getPowerSourceData().getVoltage3() + "V" + " (" +
                        sensorDataModel.getPowerSourceData().getCurrent3() + ")";
        voltSrc3ValueTv.setText(voltage3String);


        gpsTimeTv.setText(sensorDataModel.getGpsData().getGpsTime());
        // Latitude and longitude get a degree sign; no rounding is done here.
        gpsLatTv.setText(sensorDataModel.getGpsData().getLatitude().toString()+"\u00B0");
        gpsLongTv.setText(sensorDataModel.getGpsData().getLongitude().toString()+"\u00B0");
        gpsNoFixTv.setText(sensorDataModel.getGpsData().getNoFix().toString());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Runs after onAttach, so context, unitModel and the formatter are ready when the first
        // load starts below.
        View view = inflater.inflate(R.layout.fragment_sensor_data,container,false);
        mHeaderLayout = new HeaderLayout(view.findViewById(R.id.header_rl));
        initViewObjects(view);

        String todayDateStr = mInputSDF.format(Calendar.getInstance().getTime());
        getSensorData(context,unitModel,todayDateStr);

        return view;
    }

    public ContentUnitModel getUnitModel() {
        return unitModel;
    }

    public void setUnitModel(ContentUnitModel contentUnit) {
        this.unitModel = contentUnit;
    }
}
