/*
 * Shows one position on a map, chosen by the extras that started the activity. With an alert
 * model, it places a marker at the alert's point. Unless the fusion flag is set, it also draws a
 * short blue line along the alert's direction to a computed point ahead. The tip of that line gets
 * an arrow image, fetched over the network on a worker thread and added back on the main thread.
 * When the caller is UnitMoreInfoActivity, it places only a marker from a GPS object and turns on
 * the map's gestures and controls. onCreate fills the coordinates and flags that onMapReady reads
 * once the map fragment delivers the map.
 */
package com.selsatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selsatia.model.AlertDataModel;
import com.selsatia.model.GPSModel;
import com.dornelor.Header.HeaderLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MapsSubActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener {

    private HeaderLayout mHeaderLayout;
    private Context mContext;
    private String mUnitId;
    private String mIncidentId;
    private AlertDataModel mAlertDataModel;
    private AlertDataModel mAlertContent;
    /**
     * Read from the intent on the alert path; when true, the alert marker uses the ring icon and
     * no direction line is drawn.
     */
    private boolean isFusion = false;
    /**
     * True only on the UnitMoreInfoActivity path; onMapReady then skips the alert drawing and
     * enables the map controls instead.
     */
    private boolean showUnitLocationOnly = false;
    private GPSModel unitGps;
    /**
     * Stay 0.0 unless onCreate reads a position from the intent; onMapReady builds the camera
     * target from them.
     */
    private double mCurrentLat = 0.0, mCurrentLong = 0.0;
    private GoogleMap mMap;
    /**
     * mNextLatLong is built in onMapReady from mNextLat and mNextLong and is read by the drawHead
     * worker thread.
     */
    private LatLng mCurrentLatLong,mNextLatLong;
    /**
     * Multiplier from radians to degrees, used by GetBearing.
     */
    private final double degreesPerRadian=180 / Math.PI;
    /**
     * Written by getNextLatLong, in degrees.
     */
    private double mNextLat,mNextLong;

    /**
     * Only index 0, satellite, is read, in onMapReady.
     */
    private final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_TERRAIN,
            GoogleMap.MAP_TYPE_NONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_sub);
        mContext = this;
        // May be null; it is only consulted when no alert model extra is present.
        String callingActivity = getIntent().getStringExtra("SourceActivity");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        // An alert model extra takes priority over the calling-activity check below.
        if (getIntent().getSerializableExtra(MapsActivity.ALERT_MODEL) != null) {
            mAlertDataModel = (AlertDataModel) getIntent().getSerializableExtra(
                    MapsActivity.ALERT_MODEL);
            mUnitId = getIntent().getStringExtra(MapsActivity.ALERT_UNITID);
            mIncidentId = getIntent().getStringExtra(MapsActivity.ALERT_INCIDENTID);
            mCurrentLat = mAlertDataModel.getLat();
            mCurrentLong = mAlertDataModel.getLon();
            // Computes mNextLat and mNextLong now, so onMapReady can draw the direction line
            // without further input.
            getNextLatLong(mAlertDataModel.getLat(), mAlertDataModel.getLon(), mAlertDataModel.getDirection());

            isFusion = getIntent().getBooleanExtra(MapsActivity.FUSION, false);
            mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, mUnitId + "-" +mIncidentId, 0);
            // Of the three listeners, only the second does anything: it goes back through
            // onBackPressed.
            mHeaderLayout.setListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();

                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        else if (callingActivity.equals(UnitMoreInfoActivity.class.getSimpleName())) {
            showUnitLocationOnly = true;
            unitGps = getIntent().getParcelableExtra(
                    "gpsObject");
            mCurrentLat = unitGps.getLatitude();
            mCurrentLong = unitGps.getLongitude();
            String unitId = getIntent().getStringExtra("unitId");
            mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow,  "" + unitId, 0);
            mHeaderLayout.setListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();

                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else {
            finish();
        }

        // Registers for onMapReady, which runs later with the map; all drawing waits for that
        // callback.
        mapFragment.getMapAsync(this);
    }

    // Computes a point a short fixed angular distance ahead along the given direction.
    private void getNextLatLong(double lat, double longi, double direction) {

        double bearing = Math.toRadians(direction); // radian
        double  lat1 = Math.toRadians(lat); // Current lat point converted to radians
        double  lon1 = Math.toRadians(longi); // Current long point converted to radians
        // diff is an angle in radians fed to sin and cos, so the point ahead is always this same
        // angle away whatever the direction.
        double diff=7.848061528802386e-06;
        // Great-circle destination: from start latitude lat1, bearing θ and angular distance d,
        // lat2 = asin(sin lat1·cos d + cos lat1·sin d·cos θ). The longitude change a below comes
        // from atan2 of the east and north parts; for bearing 0 (north), sin θ is 0, so a is 0 and
        // only latitude changes.
        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(diff) +
                Math.cos(lat1)*Math.sin(diff)*Math.cos(bearing) );
        double lon2;
        double a=Math.atan2(Math.sin(bearing)*Math.sin(diff)*Math.cos(lat1),
                Math.cos(diff)-Math.sin(lat1)*Math.sin(lat2));
        System.out.println("a = "+a);
        lon2 = lon1 + a;

        // Wraps into [-π, π). For example, lon2 = 3.2 rad gives (3.2 + 9.4248) % 6.2832 ≈ 0.0584,
        // minus π ≈ -3.0832: the same meridian expressed on the other side of the antimeridian.
        lon2 = ((lon2 + 3 * Math.PI) % (2 * Math.PI)) - Math.PI; // normalize to -180...+180

        System.out.println("Latitude = "+ Math.toDegrees(lat2)+"\nLongitude = "+Math.toDegrees(lon2));
        // Stored in degrees for the LatLng built in onMapReady; the println calls above only write
        // to standard output.
        this.mNextLong=Math.toDegrees(lon2);
        this.mNextLat=Math.toDegrees(lat2);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mCurrentLatLong = new LatLng(mCurrentLat, mCurrentLong);
        // The camera centers on the current point before any branch; the zoom is applied at the
        // end.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(mCurrentLatLong));
        if (!showUnitLocationOnly) {
            // Fusion alerts get a marker with the red ring drawable decoded as a bitmap, and no
            // direction line or arrow.
            if (isFusion) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(mCurrentLatLong);
                markerOptions.title(mUnitId);

                Bitmap bitmap = BitmapFactory
                        .decodeResource(mContext.getResources(), R.drawable.red_ring);
                markerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(bitmap));

                mMap.addMarker(markerOptions);
            } else {
                mMap.addMarker(new MarkerOptions().position(mCurrentLatLong).title(mUnitId));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(mCurrentLatLong));
                // Must be assigned before drawHead, whose worker thread reads both mCurrentLatLong
                // and mNextLatLong.
                mNextLatLong = new LatLng(mNextLat, mNextLong);
                mMap.addPolyline(new PolylineOptions()
                        .add(mCurrentLatLong, mNextLatLong)
                        .width(6).color(Color.BLUE)
                        .visible(true)
                );
                drawHead();
            }
        } else {
            // mUnitId is not set on this path, so the marker's title is null.
            mMap.addMarker(new MarkerOptions().position(mCurrentLatLong).title(mUnitId));
            UiSettings mapSettings = mMap.getUiSettings();
            mapSettings.setCompassEnabled(true);
            mapSettings.setMapToolbarEnabled(true);
            mapSettings.setAllGesturesEnabled(true);
            mapSettings.setRotateGesturesEnabled(true);
            mapSettings.setScrollGesturesEnabled(true);
            mapSettings.setZoomGesturesEnabled(true);
            mapSettings.setZoomControlsEnabled(true);
            mapSettings.setMyLocationButtonEnabled(true);
        }
        // Map type and zoom level 18 are applied on every path, after the markers.
        mMap.setMapType(MAP_TYPES[0]);
        mMap.animateCamera(CameraUpdateFactory.zoomTo(18));

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Fetches a direction arrow image for the line's bearing and pads it into a canvas twice its
     * size, shifted by an offset chosen from the direction. It then adds the result as a marker at
     * mNextLatLong. If the download fails or decodes to null, no arrow marker is added.
     */
    private void drawHead() {
    // onMapReady runs on the main thread, so the image is downloaded on a thread of its own.
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // Bearing from the current point to the point ahead, in degrees within [0, 360).
                double Direction = GetBearing(mCurrentLatLong, mNextLatLong);
                // Example: a bearing of 250 gives round(83.33) = 83, times 3 is 249, and the loop
                // below reduces it to 9.
                double bearingRound = Math.round(Direction / 3) * 3; // round bearing to nearest 3rd degree

                // Subtracts 120 until the value is below 120; the result stays a multiple of 3.
                while (bearingRound >= 120) {
                    bearingRound -= 120;
                }

                // The rounded value becomes part of the image file name.
                URL url = new URL("https://www.google.com/intl/en_ALL/mapfiles/dir_" + String.valueOf((int) bearingRound) + ".png");

                Bitmap car = null;
                try {
                    // An IOException is logged and leaves car null; a stream that isn't a
                    // decodable image also yields null.
                    car = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (car == null) {
                    return;
                }

                // Defaults, overwritten by every branch below.
                int offsetX = 24;
                int offsetY = 12;
                // Picks the arrow's offset inside the doubled canvas by 45-degree sectors. For
                // example, a Direction of 100 falls in 67.5 to 112.5 and gives offsetX 0, offsetY
                // 12. The final else takes every remaining value, including bearings near 0.
                if (Direction >= 292.5 && Direction < 335.5) {
                    offsetX = 24;
                    offsetY = 24;

                } else if (Direction >= 247.5 && Direction < 292.5) {
                    offsetX = 24;
                    offsetY = 12;

                } else if (Direction >= 202.5 && Direction < 247.5) {
                    offsetX = 24;
                    offsetY = 0;

                } else if (Direction >= 157.5 && Direction < 202.5) {
                    offsetX = 12;
                    offsetY = 0;

                } else if (Direction >= 112.5 && Direction < 157.5) {
                    offsetX = 0;
                    offsetY = 0;

                } else if (Direction >= 67.5 && Direction < 112.5) {
                    offsetX = 0;
                    offsetY = 12;

                } else if (Direction >= 22.5 && Direction < 67.5) {
                    offsetX = 0;
                    offsetY = 24;

                } else {
                    offsetX = 12;
                    offsetY = 24;
                }

                // The canvas is twice the image's width and height, leaving room for the shift.
                Bitmap resultingImage = Bitmap.createBitmap(car.getWidth() * 2, car.getHeight() * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultingImage);

                // srcRect and destRect start equal; destRect is only moved by the chosen offsets
                // before the draw.
                Rect srcRect = new Rect(0, 0, car.getWidth() * 10, car.getHeight() * 10);
                Rect destRect = new Rect(srcRect);
                destRect.offset(offsetX, offsetY);
                canvas.drawBitmap(car, srcRect, destRect, null);

                // draw bitmap to map centered at location, back on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMap.addMarker(new MarkerOptions()
                                .position(mNextLatLong)
                                .icon(BitmapDescriptorFactory.fromBitmap(resultingImage))
                                .anchor(0.5f, 0.5f));
                    }
                });

            } catch(MalformedURLException e)
            {
                e.printStackTrace();
            }

        }
    }).start();
    }

    // Get the bearing from the first point to the second in degree format.
    private double GetBearing(LatLng car, LatLng mobile) {
        // Converts both points to radians for the forward-azimuth formula below.
        double lat1 = Math.PI * car.latitude / 180.0;
        double lat2 = Math.PI * mobile.latitude / 180.0;
        double lon1 = Math.PI * car.longitude / 180.0;
        double lon2 = Math.PI * mobile.longitude / 180.0;

        // Negating atan2 of sin(lon1 - lon2) is the same as using sin(lon2 - lon1), giving the
        // initial bearing clockwise from north. For example, two points on the equator with the
        // second further east give atan2(-x, 0) = -π/2, which negates to π/2, or 90 degrees.
        double angle = -Math.atan2(Math.sin(lon1 - lon2) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));

        // Shifts results in (-π, 0) up by a full turn, so the returned degrees fall in [0, 360).
        if (angle < 0.0)
            angle += Math.PI * 2.0;

        // Return converted degree
        return (angle * degreesPerRadian);
    }


}
