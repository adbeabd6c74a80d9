/*
 * trimHistory loads every key of the "history" preferences, sorts the times newest first, and
 * removes all entries past the first 2000 in one editor, which is applied asynchronously.
 */
package it.ies.support.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History of the readings, kept in the preferences file "history" under the time (ms) of each
 * reading. trimHistory keeps only the newest MAX_ITEMS.
 */
public final class HistoryManager {

    private static final int MAX_ITEMS = 2000;

    private final Activity activity;

    public HistoryManager(Activity activity) {
        this.activity = activity;
    }

    public void trimHistory() {
        SharedPreferences history = activity.getSharedPreferences("history", Context.MODE_PRIVATE);
        List<Long> times = new ArrayList<>();
        for (String key : history.getAll().keySet()) {
            // Every key must be a number; any other key makes parseLong throw.
            times.add(Long.parseLong(key));
        }
        if (times.size() <= MAX_ITEMS) return;
        Collections.sort(times, Collections.reverseOrder());
        SharedPreferences.Editor editor = history.edit();
        // With 2005 entries, sorted indices 2000 to 2004, the five oldest, are removed.
        for (Long time : times.subList(MAX_ITEMS, times.size())) {
            editor.remove(String.valueOf(time));
        }
        editor.apply();
    }
}
