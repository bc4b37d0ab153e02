/*
 * Loads images into TouchImageView instances with Picasso and picks a camera icon for a unit. On
 * first use, the four-argument setImage builds one shared Picasso instance. Its downloader copies
 * the cookies held in Config.setCookieHeader into every request, so images that need the session
 * can load. The three-argument overload uses Picasso's default instance instead.
 * getIconResourceIdForUnit maps a unit's status and feature list to a drawable.
 */
package com.selsatia.Utility;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.selsatia.R;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.server.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageUtils {

    /**
     * Created lazily by the four-argument setImage and then reused, keeping the context from that
     * first call.
     */
    static Picasso picasso = null;

    public static void setImage(String url, TouchImageView mImageView, Context context) {
       Picasso.with(context).load(url).into(mImageView);
    }

    static CookieImageDownloader cookieImageDownloader = null;

    public static void setImage(String url, final TouchImageView imageView, final Context context, final View loadingPlaceHolder) {
        if (picasso == null) {
            cookieImageDownloader = new CookieImageDownloader(context);
            picasso = new Picasso.Builder(context).downloader(cookieImageDownloader).build();
        }
        // The view stays invisible until the load succeeds; on error it stays hidden and the
        // placeholder stays shown, with only a toast.
        imageView.setVisibility(View.INVISIBLE);
        picasso.load(url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageView.setVisibility(View.VISIBLE);
                loadingPlaceHolder.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onError() {
                Toast.makeText(context, "Unable to fetch snapshot please try later", Toast.LENGTH_LONG).show();
            }
        });
    }



    public static class CookieImageDownloader extends UrlConnectionDownloader {

        public CookieImageDownloader(Context context) {
            super(context);
        }
        @Override
        protected HttpURLConnection openConnection(Uri uri) throws IOException {
            HttpURLConnection connection = super.openConnection(uri);
            if (Config.setCookieHeader.size() > 0) {
                StringBuilder cookieValue = new StringBuilder();
                Iterator<String> iterator = Config.setCookieHeader.iterator();
                while (iterator.hasNext()) {
                    String cookie = iterator.next();
                    cookieValue.append(cookie);
                    cookieValue.append(";");
                }
                connection.setRequestProperty("Cookie", cookieValue.toString());
            }
            return connection;
        }

    }



    /**
     * Status 1 selects the green camera and any other status the grey one. A non-empty feature
     * list then overrides this in priority order: "gsl" first, then "lpr". Any other features end
     * at the same status-based camera icon. A null or empty list keeps the first choice.
     */
    public static int getIconResourceIdForUnit(ContentUnitModel contentUnitModel) {
        int drawableId = contentUnitModel.getmStatus() == 1 ? R.drawable.ic_green_camera : R.drawable.ic_grey_camera;
        ArrayList<String> unitFeatures = contentUnitModel.getmUnitFeatures();
        if (unitFeatures != null && unitFeatures.size() > 0) {
            if (unitFeatures.contains("gsl")) {
                drawableId = R.drawable.ic_gsl;
            } else if (unitFeatures.contains("lpr")) {
                drawableId = R.drawable.ic_lpr;
            } else if (unitFeatures.contains("psu")) {
                drawableId = contentUnitModel.getmStatus() == 1 ? R.drawable.ic_green_camera : R.drawable.ic_grey_camera;
            } else if(contentUnitModel.getmStatus()==1){
                drawableId = R.drawable.ic_green_camera;
            } else {
                drawableId = R.drawable.ic_grey_camera;
            }
        }
        return drawableId;
    }
}
