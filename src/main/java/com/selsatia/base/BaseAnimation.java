package com.selsatia.base;

import android.app.Activity;

/**
 * Transitions used when activities start and finish.
 */
public class BaseAnimation {

    public enum EFFECT_TYPE {
        TAB_DEAFULT, TAB_SLIDE
    }

    /**
     * Call right after startActivity or finish. TAB_DEAFULT fades, TAB_SLIDE slides.
     */
    public static void setAnimationTransition(Activity activity, EFFECT_TYPE effectType) {
        // A null type throws from the switch; every type but TAB_SLIDE fades.
        switch (effectType) {
            case TAB_SLIDE:
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }
}
