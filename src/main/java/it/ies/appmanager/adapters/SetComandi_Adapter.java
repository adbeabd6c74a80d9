/*
 * Lists sets of commands, showing each set's title and description on two text lines. Rows are
 * inflated once and their views are cached in a ViewHolder tag. getItemList gives callers the set
 * at a position straight from the list that the adapter shows.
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

import it.ies.appmanager.R;
import it.ies.mdbdroid.customizations.Classes.Classes;

import java.util.List;

import timber.log.Timber;

public class SetComandi_Adapter extends ArrayAdapter<Classes.Set_Comandi> {
    private static final String TAG = "SETCOMANDI_ADAPTER";
    private final Context context;
    private final List<Classes.Set_Comandi> Lista;

    public SetComandi_Adapter(Context context, int textViewResourceId,
                              List<Classes.Set_Comandi> lista) {
        super(context, textViewResourceId, lista);
        this.context = context;
        Lista = lista;

        Timber.tag(TAG).d("SETCOMANDI ADAPTER CREATED: %s", lista);

    }

    /**
     * Reads the list the adapter was built with, so the position matches the row on screen.
     */
    public Classes.Set_Comandi getItemList(int position) {
        return Lista.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives a count of 0, so getView is never reached.
        return (Lista != null ? Lista.size() : 0);
    }

    private static class ViewHolder {
        TextView mainText, secondText;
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

            convertView = mInflater.inflate(R.layout.single_item, parent, false);

            viewHolder.mainText = convertView.findViewById(R.id.textMainText);
            viewHolder.secondText = convertView.findViewById(R.id.textSecondText);

            viewHolder.iconView = convertView.findViewById(R.id.imageIconType);
            viewHolder.iconView.setImageResource(android.R.color.transparent);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon is hidden and the second line is shown on every bind, not only at inflation, so
        // each row looks the same whether it is new or recycled.
        viewHolder.iconView.setVisibility(View.GONE);
        viewHolder.secondText.setVisibility(View.VISIBLE);

        viewHolder.mainText.setText(Lista.get(position).title);
        viewHolder.secondText.setText(Lista.get(position).description);

        return convertView;
    }

}
