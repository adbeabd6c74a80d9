/*
 * ArrayAdapter that shows each string of the list in the textMainText view of the supplied row
 * layout, reusing recycled rows.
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

import java.util.List;

/**
 * Lists the forwarding targets (numbers or mails), one per row.
 */
public class SmsAdapter extends ArrayAdapter<String> {
    private final int resourceLayout;
    private final Context mContext;

    public SmsAdapter(Context context, int resource, List<String> numberList) {
        super(context, resource, numberList);
        resourceLayout = resource;
        mContext = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup viewGroup) {

        View view = convertView;

        if (view == null) {
            LayoutInflater mCustomLayoutInflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so the root layout params of the row resource are not
            // applied. The resource must contain textMainText, or the setText below throws.
            view = mCustomLayoutInflater.inflate(resourceLayout, null);
        }

        TextView textMainText = view.findViewById(R.id.textMainText);
        // getItem reads from the list handed to the constructor, so later changes made through the
        // adapter show on the next redraw.
        textMainText.setText(getItem(position));

        return view;
    }
}
