package com.selsatia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.base.BaseActivity;
import com.selsatia.constant.Constant;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows information about the app.
 */
public class AboutAppActivity extends BaseActivity {

    private Context context;
    private String webUrl;
    private TextView detailTV;
    private User mUser;
    private HeaderLayout mHeaderLayout;
    private int headerString = 0;
    private int mComingFrom;
    private LinearLayout eula_agree_ll;

    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // Logs an "About_App" event with one string parameter each time onCreate runs, so an
        // activity recreated by the system logs it again.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("About_App", "In about APP");
        mFirebaseAnalytics.logEvent("About_App", bundle);

        context = this;
        mUser = new User(context);
        Intent intent = getIntent();
        intent.getAction();
        intent.getData();
        setHeader();
        // Passing this compiles only because BaseActivity supplies View.OnClickListener; onClick
        // below picks this view out by its id.
        findViewById(R.id.eula_link_tv).setOnClickListener(this);
    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    private void setHeader()
    {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeader(R.drawable.back_arrow, R.string.ABOUT_APP, 0);
        // The activity itself is passed as the first and third listeners, and only the second,
        // anonymous one is tied to back navigation here.
        mHeaderLayout.setListener(this ,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        },this);

        Date now = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(now);
        int year = c.get(Calendar.YEAR);

        detailTV = (TextView)findViewById(R.id.detailTV);
        detailTV.setText("V5 VMS, Version 1.6.7(50)"+"\n"+" \u00A9 "+year+" V5 Systems Inc. All rights reserved");
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, AboutAppActivity.class);
    }

    public void showEULADialog()
    {
        final View layout = getLayoutInflater().inflate(R.layout.eula_layout, null);
        LinearLayout container_ll = (LinearLayout)layout.findViewById(R.id.eula_container_ll);
        eula_agree_ll=(LinearLayout)layout.findViewById(R.id.eula_agree_rl);
        // The agree row is hidden because this screen only displays the EULA and gives no accept
        // step.
        eula_agree_ll.setVisibility(View.GONE);
        Button close=new Button(this);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        close.setLayoutParams(params);
        close.setText("CLOSE");
        container_ll.setVisibility(View.VISIBLE);

        final WebView wv = (WebView) layout.findViewById(R.id.eula_webview);

        // The client is set before loadUrl so that it receives the finish callback for this load.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Here view is the same WebView, so this sets back its own params, and
                // setLayoutParams makes it request a new layout once the content has loaded.
                wv.setLayoutParams(view.getLayoutParams());
            }
        });
        wv.loadUrl(Constant.EULA_FILE_PATH);

        final Dialog alertDialog = new Dialog(this);

        // Android requires requestWindowFeature to come before setContentView, or the call throws.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(layout);

        // Swaps the dialog's default window background for a transparent one, so only what the
        // inflated layout draws is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        close.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.cancel();

            }
        });


    }

    @Override
    public void onClick(View view)
    {
        // Only the EULA link is handled here; clicks from any other view that reach this method do
        // nothing.
        if(view.getId() == R.id.eula_link_tv)
        {
            showEULADialog();
        }
    }
}
