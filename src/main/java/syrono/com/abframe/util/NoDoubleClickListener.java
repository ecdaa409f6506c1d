/*
 * Click listener that passes a click on to onNoDoubleClick only when more than
 * MIN_CLICK_DELAY_TIME (1000 ms) of wall-clock time has passed since the last click it let
 * through, tracked per instance.
 */
package syrono.com.abframe.util;

import android.view.View;

import java.util.Calendar;

abstract public class NoDoubleClickListener implements View.OnClickListener {
     public static final int MIN_CLICK_DELAY_TIME = 1000;
     private long lastClickTime = 0;
    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Rejected clicks do not update lastClickTime, so the window counts from the last accepted
        // click; clicks at t, t+600 and t+1100 let through only the first and third.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
           onNoDoubleClick(v);
        }
    }//onClick

    abstract public void onNoDoubleClick(View v) ;
}
