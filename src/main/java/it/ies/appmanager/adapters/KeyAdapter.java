/*
 * Lists JSON entries and shows each entry's "description" string as the row's main text. Rows are
 * inflated once and their views are cached in a ViewHolder tag for reuse; only mainText is bound
 * on each call.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.ies.appmanager.R;

import java.util.List;

public class KeyAdapter extends ArrayAdapter<JsonElement> {
    private final Context context;
    private final List<JsonElement> Lista;

    public KeyAdapter(Context context, int textViewResourceId, List<JsonElement> lista) {
        super(context, textViewResourceId, lista);
        this.context = context;
        Lista = lista;
    }

    @Override
    public int getCount() {
        // A null list gives a count of 0, so getView is never reached.
        return (Lista != null ? Lista.size() : 0);
    }

    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView thirdText;
        ImageView iconView;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = mInflater.inflate(R.layout.single_key_item, parent, false);

            viewHolder.mainText = convertView.findViewById(R.id.textMainText);
            viewHolder.secondText = convertView.findViewById(R.id.textSecondText);
            viewHolder.thirdText = convertView.findViewById(R.id.textThirdText);
            // The second text line is made visible only at inflation; it and the third text and
            // icon are found here but never filled by this adapter.
            viewHolder.secondText.setVisibility(View.VISIBLE);

            viewHolder.iconView = convertView.findViewById(R.id.imageIconType);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        JsonElement single_item = Lista.get(position);

        // Each element must be a JsonObject that has a "description" member readable as a string;
        // getAsString is applied without a null check.
        viewHolder.mainText.setText(((JsonObject) single_item).get("description").getAsString());

        return convertView;
    }

}
