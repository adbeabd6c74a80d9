/*
 * Shows live pin states in a GPIO layout by polling shared device status. onCreateView inflates
 * the layout, binds eleven TextViews and posts a self-reposting runnable on a Handler. The
 * runnable calls RefreshData every 1500 ms, and RefreshData reads Common.Device.status to restyle
 * each view. Polling has to start after the views are bound, since RefreshData writes to them.
 * onDestroyView and onDestroy both remove the runnable to stop the loop.
 */
package it.ies.appmanager.dignostica;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.appmanager.R;
import it.ies.mdbdroid.customizations.Classes.Common;

/**
 * Shows each listed pin's state from Common.Device.status, refreshed by polling every 1.5 s while
 * the fragment's view exists.
 */
public class Collegamenti extends Fragment {

    /**
     * These views are bound in onCreateView, and RefreshData writes to them, so RefreshData
     * depends on that binding having happened first.
     */
    TextView pin_02;
    TextView pin_03;
    TextView pin_04;
    TextView pin_05;
    TextView pin_06;
    TextView pin_14;
    TextView pin_15;
    TextView pin_16;
    TextView pin_17;
    TextView pin_18;
    TextView pin_24;

    /**
     * Created together with refreshRunnable in onCreateView and kept as fields so the lifecycle
     * callbacks can remove the same runnable instance that was posted.
     */
    Handler handler = null;
    Runnable refreshRunnable = null;

    public Collegamenti() {

    }

    /**
     * The arguments bundle is empty because the fragment takes no parameters; all of its data
     * comes from Common.Device.status.
     */
    public static Collegamenti newInstance() {
        Collegamenti fragment = new Collegamenti();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    // aggiorna i colori dei pin in base allo stato del dispositivo
    public void RefreshData() {

        // Status is shared state read on every tick; while it is absent the views keep their
        // current colours and the loop keeps running.
        if (Common.Device.status == null)
            return;

        // An empty input or output string means there is no usable reading yet, so the whole
        // update is skipped rather than painting a partial state.
        if (Common.Device.status.input == null || Common.Device.status.input.equals("") || Common.Device.status.output.equals("")) {
            return;
        }

        // Only a value of exactly 1 counts as active (white text on the orange border); any other
        // value, such as 0 or 2, gives black text on the plain border. Every pin below follows the
        // same rule.
        if (Common.Device.status.PIN02 == 1) {
            pin_02.setTextColor(Color.WHITE);
            pin_02.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_02.setTextColor(Color.BLACK);
            pin_02.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN03 == 1) {
            pin_03.setTextColor(Color.WHITE);
            pin_03.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_03.setTextColor(Color.BLACK);
            pin_03.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN04 == 1) {
            pin_04.setTextColor(Color.WHITE);
            pin_04.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_04.setTextColor(Color.BLACK);
            pin_04.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN05 == 1) {
            pin_05.setTextColor(Color.WHITE);
            pin_05.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_05.setTextColor(Color.BLACK);
            pin_05.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN06 == 1) {
            pin_06.setTextColor(Color.WHITE);
            pin_06.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_06.setTextColor(Color.BLACK);
            pin_06.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN14 == 1) {
            pin_14.setTextColor(Color.WHITE);
            pin_14.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_14.setTextColor(Color.BLACK);
            pin_14.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN15 == 1) {
            pin_15.setTextColor(Color.WHITE);
            pin_15.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_15.setTextColor(Color.BLACK);
            pin_15.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN16 == 1) {
            pin_16.setTextColor(Color.WHITE);
            pin_16.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_16.setTextColor(Color.BLACK);
            pin_16.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN17 == 1) {
            pin_17.setTextColor(Color.WHITE);
            pin_17.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_17.setTextColor(Color.BLACK);
            pin_17.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN18 == 1) {
            pin_18.setTextColor(Color.WHITE);
            pin_18.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_18.setTextColor(Color.BLACK);
            pin_18.setBackgroundResource(R.drawable.bordi);
        }

        if (Common.Device.status.PIN24 == 1) {
            pin_24.setTextColor(Color.WHITE);
            pin_24.setBackgroundResource(R.drawable.bordo_sfondoarancio);
        } else {
            pin_24.setTextColor(Color.BLACK);
            pin_24.setBackgroundResource(R.drawable.bordi);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v1 = inflater.inflate(R.layout.activity_bb_gpio, container, false);

        pin_02 = (TextView) v1.findViewById(R.id.txt_02);
        pin_03 = (TextView) v1.findViewById(R.id.txt_03);
        pin_04 = (TextView) v1.findViewById(R.id.txt_04);
        pin_05 = (TextView) v1.findViewById(R.id.txt_05);
        pin_06 = (TextView) v1.findViewById(R.id.txt_06);
        pin_14 = (TextView) v1.findViewById(R.id.txt_14);
        pin_15 = (TextView) v1.findViewById(R.id.txt_15);
        pin_16 = (TextView) v1.findViewById(R.id.txt_16);
        pin_17 = (TextView) v1.findViewById(R.id.txt_17);
        pin_18 = (TextView) v1.findViewById(R.id.txt_18);
        pin_24 = (TextView) v1.findViewById(R.id.txt_24);

        // aggiorna periodicamente lo stato dei pin
        handler = new Handler();
        // Each run refreshes and then queues itself again 1500 ms later, so one initial post
        // starts a loop that continues until removeCallbacks drops the pending post.
        refreshRunnable = new Runnable() {
            public void run() {
                RefreshData();
                handler.postDelayed(this, 1500);
            }
        };

        // The first refresh waits the full 1500 ms, so until then the pins show the styling from
        // the layout.
        int delay = 1500; //milliseconds
        handler.postDelayed(refreshRunnable, delay);

        return v1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending post here stops the loop when the view goes away; otherwise the
        // runnable would keep restyling views of a discarded layout.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable again is harmless when nothing is queued, and it also covers a
        // post still pending at destruction.
        handler.removeCallbacks(refreshRunnable);

    }


}
