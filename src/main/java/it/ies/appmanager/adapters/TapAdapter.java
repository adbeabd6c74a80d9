/*
 * ArrayAdapter that renders each string of the list into textMainText of the given row layout,
 * reusing recycled rows.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.ies.appmanager.R;

import java.util.ArrayList;

/**
 * Lists the tap types of a key ("Tap Singolo", "Tap Lungo"), one text per row.
 */
public class TapAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final int layout;

    public TapAdapter(Context context, int textViewResourceId, ArrayList<String> lista) {
        super(context, textViewResourceId, lista);
        this.context = context;
        this.layout = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflated against the parent with attachToRoot false, so the layout's width and height
        // params apply, unlike the null parent in SmsAdapter.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) convertView.findViewById(R.id.textMainText)).setText(getItem(position));
        return convertView;
    }
}
