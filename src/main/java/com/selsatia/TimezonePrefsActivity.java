package com.selsatia;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.base.BaseActivity;
import com.selsatia.enums.TimeZonePrefs;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;

/**
 * Picks the time zone in which dates are shown. The choice is kept only when the header's save
 * button is pressed, which returns RESULT_OK.
 */
public class TimezonePrefsActivity extends BaseActivity {

    private ListView mTimeZoneLv;
    private HeaderLayout mHeaderLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.selection_activity);

        // The list holds the preferences' labels in enum order, with the current one checked.
        mTimeZoneLv = (ListView) findViewById(R.id.league_lv);
        mTimeZoneLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTimeZoneLv.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, TimeZonePrefs.getEnumValueList()));
        // The checked row is the preference's ordinal, so the label list must stay in enum order
        // for the right row to be checked.
        mTimeZoneLv.setItemChecked(V5DateUtils.appWideTimePref.ordinal(), true);
        setHeader();
    }

    private void setHeader() {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeader(R.drawable.back_arrow, "Time Zone", R.string.SAVE);
        mHeaderLayout.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onCreate checks a row and single choice mode gives no way to clear it, so a row
                // is checked when save is pressed.
                TimeZonePrefs timeZonePref = TimeZonePrefs.getTimeZonePrefFromValue(
                        (String) mTimeZoneLv.getItemAtPosition(mTimeZoneLv.getCheckedItemPosition()));
                // The shared preference is set first so dates shown in this run change at once;
                // persisting covers later starts.
                V5DateUtils.appWideTimePref = timeZonePref;
                // Stored with the user, so a later start restores it.
                User user = new User(TimezonePrefsActivity.this);
                user.setTimeZonePrefs(timeZonePref);
                user.persist(TimezonePrefsActivity.this);

                setResult(RESULT_OK);
                // The result is set before leaving so the caller receives RESULT_OK.
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves both the shared and the stored preference as they were.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
