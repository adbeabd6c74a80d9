/*
 * Builds a date and/or time chooser dialog from settings collected by a Builder, and reports the
 * chosen value to a listener. The Builder writes straight into one SlideDateTimePicker, and show()
 * hands that same object to a new SlideDateTimeDialogFragment through its picker field rather than
 * through fragment arguments. The fragment builds a colour bar plus a DatePicker and a TimePicker
 * seeded from the initial date, and adds only the selectors the type calls for. On OK it merges
 * the selectors back into the initial date with seconds cleared. A fragment recreated by the
 * system has no picker, so it closes itself.
 */
package it.ies.mdbdroid.components.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Finestra di scelta di data e/o ora. Il tipo segue il DataType della colonna: 4 data e ora,
 * 5 solo data, 6 solo ora. Si crea con {@link Builder}.
 */
public class SlideDateTimePicker {
    /**
     * Fragment tag used by show(); callers can find the open dialog under it.
     */
    public static final String TAG = "SLIDE_DATE_TIME_PICKER";
    public static final int TYPE_DATE = 5;
    public static final int TYPE_TIME = 6;

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    /**
     * Defaults to false, so the time selector uses the 12-hour view unless the Builder sets it.
     */
    private boolean is24HourTime;
    /**
     * Defaults to 0, which as an ARGB colour is fully transparent, so the bar is invisible unless
     * a colour is set.
     */
    private int indicatorColor;
    /**
     * Any value other than TYPE_DATE and TYPE_TIME shows both selectors, including the default 0
     * when setType is never called.
     */
    private int type;

    public SlideDateTimePicker(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void show() {
        // Checked here so a missing listener fails at the call site, not later on a button press
        // inside the dialog.
        if (listener == null) {
            throw new NullPointerException("Attempting to bind null listener to SlideDateTimePicker");
        }
        SlideDateTimeDialogFragment dialog = new SlideDateTimeDialogFragment();
        // A plain field, not saved in the fragment's state, which is why onCreate must cope with a
        // null picker.
        dialog.picker = this;
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {
        /**
         * Every setter changes this one instance and build() returns it, so setters called after
         * build() still change the returned picker.
         */
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fm) {
            picker = new SlideDateTimePicker(fm);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        /**
         * Colore (ARGB) della barra sopra i selettori.
         */
        public Builder setIndicatorColor(int indicatorColor) {
            picker.indicatorColor = indicatorColor;
            return this;
        }

        public Builder setType(int type) {
            picker.type = type;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /**
     * Dialog con la barra colorata e i selettori di data e ora previsti dal tipo.
     */
    public static class SlideDateTimeDialogFragment extends DialogFragment {
        SlideDateTimePicker picker;
        DatePicker datePicker;
        TimePicker timePicker;

        /**
         * Ricreato dal sistema (rotazione, attivita' ricreata) non ha piu' il picker con il suo
         * listener: la finestra si chiude invece di essere mostrata.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (picker == null) {
                // Turning off showsDialog first keeps the fragment from building its dialog, which
                // would dereference the null picker in onCreateDialog.
                setShowsDialog(false);
                dismiss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without an initial date the selectors start at the current date and time.
            Calendar cal = Calendar.getInstance();
            if (picker.initialDate != null) {
                cal.setTime(picker.initialDate);
            }
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            View indicator = new View(getActivity());
            indicator.setBackgroundColor(picker.indicatorColor);
            // The height 8 is in pixels, as LayoutParams takes it.
            layout.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));

            // Both selectors are built and seeded whatever the type; getSelectedDate reads them
            // under the same type tests that decide which are added.
            datePicker = new DatePicker(getActivity());
            // Calendar.MONTH is zero-based, as DatePicker expects, so no offset is needed.
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(picker.is24HourTime);
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
            if (picker.type != TYPE_TIME) {
                layout.addView(datePicker);
            }
            if (picker.type != TYPE_DATE) {
                layout.addView(timePicker);
            }

            // The OK lambda runs on the press, after the selectors exist, so getSelectedDate sees
            // what the user chose.
            return new AlertDialog.Builder(getActivity())
                    .setView(layout)
                    .setPositiveButton("OK", (dialog, which) -> picker.listener.onDateTimeSet(getSelectedDate()))
                    .setNegativeButton("Annulla", (dialog, which) -> picker.listener.onDateTimeCancel())
                    .create();
        }

        /**
         * Data dei selettori; la parte non mostrata resta quella della data iniziale.
         */
        Date getSelectedDate() {
            // Example: TYPE_DATE with an initial time of 14:30:45.200 keeps 14:30, takes year,
            // month and day from the date selector, then ends at 14:30:00.000.
            Calendar cal = Calendar.getInstance();
            if (picker.initialDate != null) {
                cal.setTime(picker.initialDate);
            }
            if (picker.type != TYPE_TIME) {
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
            if (picker.type != TYPE_DATE) {
                cal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                cal.set(Calendar.MINUTE, timePicker.getMinute());
            }
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
    }
}
