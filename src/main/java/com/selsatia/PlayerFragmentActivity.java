/*
 * Shows one unit from a list passed in the launching Intent on three swipeable pages (Live,
 * History, Event), with a header whose title opens a unit picker and a seek bar that stores screen
 * brightness. onCreate checks the extras, builds the pager and tabs, wires the seek bar and
 * header, and applies orientation rules. It then registers a brightness broadcast receiver unless
 * the static flag says one is already registered, and selects the stored tab twice, at once and
 * again 250 ms later. Tab changes pause or stop the other pages' players and store the 1-based tab
 * number in preferences. Picking another unit pushes it into all three fragments but refreshes
 * only the visible page.
 */
package com.selsatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.Utility.CustomViewPager;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.utility.DialogUtil;
import com.dornelor.utility.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class PlayerFragmentActivity extends FragmentActivity implements View.OnClickListener {


    private ContentUnitModel mContentUnitModel;
    private HeaderLayout mHeaderLayout;
    private CustomViewPager mGenericVp;
    private TabLayout mGenericTl;
    private LivePlayerFragment mLivePlayerFragment;
    private HistoryPlayerFragment mHistoryPlayerFragment;
    private AlertFragment mAlertFragment;
    private Context mContext;
    private GestureDetectorCompat mDetector;
    private Display display;
    private LinearLayout mBrightnessLl;
    public SeekBar mBrightnessSb;
    private Handler mHandler = new Handler();
    CustomViewPager customViewPager;
    /**
     * Static, so these values are shared by every instance of this activity and outlive it;
     * activeTab holds the tab position plus one.
     */
    public static ArrayList<ContentUnitModel> mActiveUnits;
    public static int selIndex;
    public static int activeTab;
    private BrightnessSetter screenSwipeBrightnessHandler;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static guard so only one brightness receiver is registered at a time; a new instance created
     * while the flag is still true skips registration.
     */
    public static boolean brightness_event_registered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built afresh below, so the system's saved fragments are not restored.
        super.onCreate(null);
        setContentView(R.layout.player_fragment_activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(null,"unit_monitor","unit_monitor");

        mContext = this;
        mActiveUnits = getIntent().getParcelableArrayListExtra("activeUnits");
        // The -1 default makes a missing extra fail the range check below.
        selIndex = getIntent().getIntExtra("selIndex", -1);
        // Any out-of-range index ends the screen, e.g. 3 units with selIndex 3 shows the toast and
        // finishes before any view is touched.
        if (mActiveUnits == null || mActiveUnits.size() == 0 || selIndex < 0 || selIndex >= mActiveUnits.size()) {
            Toast.makeText(this, "Invalid active units", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mContentUnitModel = mActiveUnits.get(selIndex);

        mGenericVp = findViewById(R.id.generic_vp);
        // With a limit of 2, all three pages stay attached wherever the pager is, so the fragment
        // references kept by this activity stay usable.
        mGenericVp.setOffscreenPageLimit(2);
        // Must run after mContentUnitModel is set, because each fragment is created with that
        // unit.
        setupViewPager(mGenericVp);
        mGenericTl = findViewById(R.id.generic_tl);
        mGenericTl.setupWithViewPager(mGenericVp);


        display = getWindowManager().getDefaultDisplay();
        mBrightnessLl = findViewById(R.id.brightness_ll);
        mBrightnessSb = findViewById(R.id.brightness_sb);
        mBrightnessSb.setProgress(SettingsUtil.getBrightness(this));
        // Looks up the same view as mGenericVp.
        customViewPager=findViewById(R.id.generic_vp);


        mBrightnessSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called for every progress change, including setProgress calls from the broadcast
                // receiver, because fromUser is not checked.
                SettingsUtil.setBrightness(PlayerFragmentActivity.this, progress);
                // Clears every pending post on mHandler, so touching the seek bar within 250 ms of
                // onCreate also cancels the delayed tab restore.
                autoHideBrightnessController();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        setHeader();
        // Runs after setHeader because the portrait branch uses mHeaderLayout.
        handleOrientationChange(getResources().getConfiguration());
        if(!brightness_event_registered){
            registerBrightnessEvent();
        }
        selsaTiaPreferences prefs = new selsaTiaPreferences(this);
        int tab_pos=prefs.getactiveTab();
        // The stored value is 1-based, e.g. a stored 2 selects index 1 (History);
        // mOnTabSelectedListener is not attached yet, so its handler does not run for this
        // selection.
        mGenericTl.getTabAt(tab_pos-1).select();
        // Sets the header title to the unit label, replacing the placeholder set in setHeader, and
        // hands the unit to the fragments.
        notifyUnitSelected();
        activeTab=tab_pos;



        // setOnTabSelectedListener replaces any listener set earlier through this same method, so
        // setting it again in the runnable does not add a second copy.
        mGenericTl.setOnTabSelectedListener(mOnTabSelectedListener);
        // Reselect the stored tab once the pager has settled
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selsaTiaPreferences prefs = new selsaTiaPreferences(PlayerFragmentActivity.this);
                int tab_pos=prefs.getactiveTab()-1;

                TabLayout.Tab tab = mGenericTl.getTabAt(tab_pos);
                tab.select();
                mGenericTl.setOnTabSelectedListener(mOnTabSelectedListener);
                // Player pages show the seek bar; the Event page forces portrait, reloads alerts
                // and hides it.
                if ((tab.getPosition() == 0) || (tab.getPosition() == 1)) {
                    mBrightnessSb.setVisibility(View.VISIBLE);
                    autoHideBrightnessController();
                } else if ((tab.getPosition() == 2 ) && (mAlertFragment != null)) {
                    mFirebaseAnalytics.setCurrentScreen(null,"alert_unit","alert_unit");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mAlertFragment.reloadIfNeeded();
                    mBrightnessSb.setVisibility(View.GONE);
                }
            }
        }, 250);
    }

    /**
     * The extra keys match the ones read in onCreate.
     */
    public static Intent getIntent(Context context, ArrayList<ContentUnitModel> selectedCameras, int selectedIndex) {
        Intent intent = new Intent(context, PlayerFragmentActivity.class);
        intent.putParcelableArrayListExtra("activeUnits", selectedCameras);
        intent.putExtra("selIndex", selectedIndex);
        return intent;
    }

    public SeekBar getBrightnessController() {
        return mBrightnessSb;
    }

    /**
     * Posts nothing; it only clears whatever is pending on mHandler.
     */
    private void autoHideBrightnessController() {
        mHandler.removeCallbacksAndMessages(null);
    }


    public HeaderLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    public ContentUnitModel getContentUnitModel() {
        return mContentUnitModel;
    }

    @Override
    public void onClick(View view) {
        Log.d("g", "fd");
    }

    /**
     * The order of addFragment calls fixes positions 0 Live, 1 History and 2 Event, which the tab
     * listener and the unit picker compare against.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mLivePlayerFragment = LivePlayerFragment.newInstance(mContentUnitModel);
        mLivePlayerFragment.setOnContentClickListener(mOnContentClickListener);
        adapter.addFragment(mLivePlayerFragment, "Live");
        mHistoryPlayerFragment = HistoryPlayerFragment.newInstance(mContentUnitModel);
        mHistoryPlayerFragment.setOnContentClickListener(mOnContentClickListener);
        adapter.addFragment(mHistoryPlayerFragment, "History");

        mAlertFragment = AlertFragment.newInstance(this, mContentUnitModel);
        adapter.addFragment(mAlertFragment, "Event");

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void setHeader() {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        // The title set here is replaced by the unit label in notifyUnitSelected.
        mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "New units", R.drawable.ic_alerts_hover);
        // The first listener is this activity, whose onClick only logs; the second goes back and
        // the third opens the all-alerts list.
        mHeaderLayout.setListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// firebase event trigger
                mFirebaseAnalytics.logEvent("all_alerts_button_tapped", null);
                startActivity(AllAlertListActivity.getIntent(PlayerFragmentActivity.this));
            }
        });
        Drawable drawable = getResources().getDrawable(R.drawable.ic_down_arrow);
        // setCompoundDrawables draws nothing for a drawable without bounds, so a 28 by 28 pixel
        // box is set first.
        drawable.setBounds(0, 0, 28, 28);
        mHeaderLayout.mTitleTv.setCompoundDrawables(null, null, drawable, null);
        mHeaderLayout.mTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUnitPickerDialog();
            }
        });
    }

    /**
     * Labels are added in list order, so the chosen dialog position indexes mActiveUnits directly;
     * indexOf relies on equals to preselect the current unit.
     */
    private void showUnitPickerDialog() {
        List<String> list = new ArrayList<>();
        for (ContentUnitModel model : mActiveUnits) {
            list.add(model.getmLabel());
        }
        DialogUtil.showListDialog(this, "Select Unit", list, mActiveUnits.indexOf(mContentUnitModel), new DialogUtil.OnListDialogListener() {

            @Override
            public void onItemClick(int position) {
                ContentUnitModel unit = mActiveUnits.get(position);
                // Picking the unit already shown changes nothing.
                if (!unit.equals(mContentUnitModel)) {
                    mContentUnitModel = unit;
                    mHeaderLayout.mTitleTv.setText(mContentUnitModel.getmLabel());
                    setUnitInAttachedFragments();
                    // Only the visible page fetches from the server; the other pages just hold the
                    // new unit from setUnitInAttachedFragments.
                    if (mGenericVp.getCurrentItem() == 0 && mLivePlayerFragment != null) {
                        mLivePlayerFragment.getLiveUrlFromServer();
                    } else if (1 == mGenericVp.getCurrentItem() && mHistoryPlayerFragment != null) {
                        mHistoryPlayerFragment.getHistoryUrlFromServer();
                    } else if (2 == mGenericVp.getCurrentItem() && mAlertFragment != null) {
                        // Resets the alert start offset to 0 before reloading, so the new unit's
                        // alerts load from the beginning.
                        mAlertFragment.mStart = 0;
                        mAlertFragment.setmUnitId(mContentUnitModel.getmUnitId());
                        mAlertFragment.getAlertsFromServer(false);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Taps on Live or History content bring the seek bar back.
     */
    private BaseTabFragment.OnContentClickListener mOnContentClickListener = new BaseTabFragment.OnContentClickListener() {
        @Override
        public void onClick(View view) {
            mBrightnessSb.setVisibility(View.VISIBLE);
            autoHideBrightnessController();
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same rules as the first call in onCreate.
        handleOrientationChange(newConfig);
    }

    private void handleOrientationChange(Configuration newConfig) {
        // Landscape turns off swiping and hides the tabs; the header is left as it is and the unit
        // is pushed into the fragments again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setUnitInAttachedFragments();
            mGenericVp.setPagingEnabled(false);
            mGenericTl.setVisibility(View.GONE);
            mBrightnessLl.setPadding(0, 0, 0, 0);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGenericVp.setPagingEnabled(true);
            mGenericTl.setVisibility(View.VISIBLE);
            // Portrait always shows the header again.
            mHeaderLayout.containerView.setVisibility(View.VISIBLE);
            // The dimension is cast to int before the multiply, e.g. 10.5 px gives 10 and then a
            // top padding of 100.
            int paddingTop = (int) getResources().getDimension(R.dimen.space_mid10) * 10;
            mBrightnessLl.setPadding(0, paddingTop, 0, 0);
        }
    }

    private void notifyUnitSelected() {
        mHeaderLayout.mTitleTv.setText(mContentUnitModel.getmLabel());
        setUnitInAttachedFragments();
    }

    /**
     * Each fragment is checked for null because the references are only set in setupViewPager.
     */
    private void setUnitInAttachedFragments() {
        if (mLivePlayerFragment != null) {
            mLivePlayerFragment.setUnit(mContentUnitModel);
        }
        if (mHistoryPlayerFragment != null) {
            mHistoryPlayerFragment.setUnit(mContentUnitModel);
        }
        if (mAlertFragment != null) {
            mAlertFragment.setUnit(mContentUnitModel);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Keeps the fragment instances built in setupViewPager; getItem hands back those same objects,
     * so the activity's references point at the pages shown.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together, so index i in each refers to the same page.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Saved pages are not restored: the pager shows the fragments of mFragmentList.
        }


    }

    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d("TabLayout", "onTabSelected tab=" + tab.getPosition());
            // Going to Live pauses History, going to History pauses Live, and going to Event
            // pauses both; the alert timer stops whenever a player page is chosen.
            if ((tab.getPosition() == 0 || tab.getPosition() == 2) && mHistoryPlayerFragment != null) {
                mHistoryPlayerFragment.pausePlayer();
            }
            if ((tab.getPosition() == 1 || tab.getPosition() == 2) && mLivePlayerFragment != null) {
                mLivePlayerFragment.pausePlayer();
            }

            if ((tab.getPosition() == 0 || tab.getPosition() == 1) && mAlertFragment != null) {
                mAlertFragment.stopTimer();
            }
            // Stored 1-based, e.g. Event at position 2 is saved as 3 and read back in onCreate as
            // 3 - 1 = 2.
            activeTab = tab.getPosition() + 1;
            selsaTiaPreferences prefs = new selsaTiaPreferences(PlayerFragmentActivity.this);
            prefs.setactiveTab(activeTab);

            // Only moves the pager when it is not already on the chosen page.
            if (mGenericVp.getCurrentItem() != tab.getPosition()) {
                mGenericVp.setCurrentItem(tab.getPosition());
            }
            if (tab.getPosition() == 0 && mLivePlayerFragment != null) {
                mLivePlayerFragment.getLiveUrlFromServer();
                mBrightnessSb.setVisibility(View.VISIBLE);
                // Player pages may rotate freely, while the Event page is locked to portrait
                // below.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mLivePlayerFragment.playVideo();
                mBrightnessSb.setVisibility(View.VISIBLE);
                mFirebaseAnalytics.setCurrentScreen(null,"play_live","play_live");
            } else if (tab.getPosition() == 1 && mHistoryPlayerFragment != null) {
                mHistoryPlayerFragment.playIfPaused();
                mBrightnessSb.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mBrightnessSb.setVisibility(View.VISIBLE);
                mFirebaseAnalytics.setCurrentScreen(null,"play_history","play_history");
            }

            else if (tab.getPosition() == 2 && mAlertFragment != null) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mBrightnessSb.setVisibility(View.GONE);
                mAlertFragment.reloadIfNeeded();
                mFirebaseAnalytics.setCurrentScreen(null,"alert_unit","alert_unit");
                mAlertFragment.updateTimeElapsed();

            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Log.d("TabLayout", "onTabUnselected tab=" + tab.getPosition());
            if (tab.getPosition() == 0 && mLivePlayerFragment != null) {
                mLivePlayerFragment.stopPlayer();
            } else if (tab.getPosition() == 1 && mHistoryPlayerFragment != null) {
                mHistoryPlayerFragment.stopPlayer();
            }

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Log.d("TabLayout", "onTabReselected tab=" + tab.getPosition());
        }
    };

    /**
     * Listens for the "setBrightness" action and sets the static flag, so other instances skip
     * registering.
     */
    private void registerBrightnessEvent(){
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("setBrightness");
        screenSwipeBrightnessHandler = new BrightnessSetter();
        registerReceiver(screenSwipeBrightnessHandler,ifilter);
        brightness_event_registered = true;
    }

    private void unRegisterBrightnessEvent(){
        try {
            if (brightness_event_registered) {
                // unregisterReceiver throws when this context did not register the receiver; the
                // catch logs that case.
                unregisterReceiver(screenSwipeBrightnessHandler);
                brightness_event_registered = false;
            }
        }catch (Exception e){
            Log.e("BRIGHTNESS_UNREGISTER",e.getMessage());
        }
    }


    @Override
    protected void onDestroy() {

        // The flag is checked here and again inside unRegisterBrightnessEvent.
        if (PlayerFragmentActivity.brightness_event_registered) {
            unRegisterBrightnessEvent();
           }
        super.onDestroy();

    }

    /**
     * Applies a brightness sent by broadcast, defaulting to 120 when the extra is missing;
     * setProgress also fires onProgressChanged, so the value is stored there as well as on the
     * next line.
     */
    public class BrightnessSetter extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("setBrightness")){
                int brightnessValue = intent.getIntExtra("brightnessValue",120);
                mBrightnessSb.setProgress(brightnessValue);
                SettingsUtil.setBrightness(PlayerFragmentActivity.this,brightnessValue);
            }
        }
    }

}
