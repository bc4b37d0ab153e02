// Stand-in for the Google Maps SDK's GoogleMap: records the camera, map type, markers and polylines
// and draws them plainly on its view (an equirectangular projection around the camera target).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's addMarker returns a Marker and addPolyline a Polyline; these return nothing, so added
 * items cannot be changed or removed afterwards.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    // Background per map type, indexed by the constants above.
    private static final int[] BACKGROUNDS = {Color.LTGRAY, 0xFFF2EFE9, 0xFF2F3D2B, 0xFFE6E2CF, 0xFF3A4634};
    private static final float MARKER_RADIUS_DP = 8;

    final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private int mMapType = MAP_TYPE_NORMAL;

    /**
     * The view draws only a flat background per map type, with no map tiles, and takes no touch
     * input, so no gesture moves the camera as in the SDK.
     */
    GoogleMap(Context context) {
        mView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }
        };
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            // Any zoom is kept as given, whereas the SDK holds zoom within the map's minimum and
            // maximum levels.
            mZoom = update.zoom;
        }
        mView.invalidate();
    }

    // Applied at once, with no animation.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        mView.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        mView.invalidate();
    }

    private void drawMap(Canvas canvas) {
        float density = mView.getResources().getDisplayMetrics().density;
        // 256 dp per 360 degrees at zoom 0, doubling with each zoom level.
        double pxPerDegree = 256 * density * Math.pow(2, mZoom) / 360;
        float cx = mView.getWidth() / 2f;
        float cy = mView.getHeight() / 2f;

        canvas.drawColor(mMapType >= 0 && mMapType < BACKGROUNDS.length ? BACKGROUNDS[mMapType] : Color.LTGRAY);

        mPaint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : mPolylines) {
            if (!line.isVisible() || line.getPoints().isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++) {
                LatLng p = line.getPoints().get(i);
                float x = cx + (float) ((p.longitude - mTarget.longitude) * pxPerDegree);
                float y = cy - (float) ((p.latitude - mTarget.latitude) * pxPerDegree);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(12 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float radius = MARKER_RADIUS_DP * density;
        for (MarkerOptions marker : mMarkers) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float w = icon == null ? 2 * radius : icon.getWidth();
            float h = icon == null ? 2 * radius : icon.getHeight();
            // The anchor point of the icon sits on the marker's position.
            float left = cx + (float) ((p.longitude - mTarget.longitude) * pxPerDegree) - marker.getAnchorU() * w;
            float top = cy - (float) ((p.latitude - mTarget.latitude) * pxPerDegree) - marker.getAnchorV() * h;
            if (icon != null) {
                canvas.drawBitmap(icon, left, top, null);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(left + radius, top + radius, radius, mPaint);
            }
            if (marker.getTitle() != null) {
                mPaint.setColor(Color.BLACK);
                // Titles are drawn above every marker at all times, while the SDK shows a title
                // only in a tapped marker's info window.
                canvas.drawText(marker.getTitle(), left + w / 2, top - 4 * density, mPaint);
            }
        }
    }
}
