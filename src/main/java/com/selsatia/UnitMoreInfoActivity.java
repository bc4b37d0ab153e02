package com.selsatia;

import android.os.Bundle;

import com.selsatia.base.BaseFragmentActivity;
import com.selsatia.model.ContentUnitModel;

/**
 * Shows the sensor data of the unit passed as "selected_unit".
 */
public class UnitMoreInfoActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_more_info_activity);

        // A fresh fragment replaces any restored one.
        ContentUnitModel unit = getIntent().getParcelableExtra("selected_unit");
        // Replace rather than add, so a restored fragment is not left under the new one; without
        // the extra the unit is null.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.unit_info_container_fl, SensorDataFragment.getNewSensorDataFragment(unit))
                .commit();
    }
}
