/*
 * Lighter base activity: a no-title window, a shared two-decimal formatter, fade transitions on
 * start and finish, and a click handler that closes the screen when the left_ib view is tapped.
 */
package com.selsatia.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.selsatia.R;

import java.text.DecimalFormat;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {

    Context mContext;

    public static DecimalFormat formatter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Static and separate from BaseActivity's formatter; always two decimals, so 1234.5
        // formats as "1,234.50".
        formatter = new DecimalFormat("#,###.00");
        mContext = this;
    }

    public float getDensity()
    {
        // Scale factor from dp to pixels for this screen's display.
        return getResources().getDisplayMetrics().density;
    }


    public void startActivityWithAnim(Intent intent)
    {
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void startActivityWithResultAnim(Intent intent, int requestCode)
    {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void finishActivityWithAnim()
    {
        // Here the fade is set before finish, unlike the start helpers, which set it after
        // starting.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The left_ib view acts as a back button and closes this screen without an animation.
            case R.id.left_ib:
                this.finish();
                break;

        }
    }
}
