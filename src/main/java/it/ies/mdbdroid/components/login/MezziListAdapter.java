/*
 * Adapts a list of Mezzo vehicles to list rows showing the description, the plate, a vehicle icon
 * and the category as a rounded label. getView reuses row views through a ViewHolder stored as the
 * view's tag. It reads items straight from the list given to the constructor, which ArrayAdapter
 * also holds, so reverseList and getItemList act on the same data the adapter shows.
 * Prepara_Elementi builds the label rows inside ll_elementi, which is emptied on every bind.
 */
package it.ies.mdbdroid.components.login;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;
import it.ies.support.common.Common;
import it.ies.support.models.Mezzo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MezziListAdapter extends ArrayAdapter<Mezzo> {

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView mainText;
        TextView secondText;
        TextView iconView;
        LinearLayout ll_elementi_completo;
        LinearLayout ll_elementi;
        }

    Context context;
    /**
     * The same list instance passed to super; changes made here change the adapter's contents.
     */
    List<Mezzo> Lista;
    private static final String TAG = "OPERATORI_ADAPTER";

    public MezziListAdapter(Context context, int textViewResourceId, List<Mezzo> listaDataSource) {
        super(context, textViewResourceId, listaDataSource);
        this.context = context;
        this.Lista = listaDataSource;
        Log.d(TAG, "OPERATORI ADAPTER CREATED: " + listaDataSource);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder = null;

        // Only a new row is inflated; a recycled one gets its holder back from its tag.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.single_item, parent, false);

            holder.mainText = (TextView) convertView.findViewById(R.id.textMainText);
            holder.secondText = (TextView) convertView.findViewById(R.id.textSecondText);
            holder.iconView = convertView.findViewById(R.id.tv_imageIconType);
            holder.ll_elementi_completo = (LinearLayout) convertView.findViewById(R.id.ll_elementi_completo);
            holder.ll_elementi = (LinearLayout) convertView.findViewById(R.id.ll_elementi);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mainText.setText(String.format("%s", getEmptyIfNull(Lista.get(position).getDescrizione())));
        holder.secondText.setText(getEmptyIfNull(Lista.get(position).getTarga()));
        // The plate is hidden when it is null or empty, since getEmptyIfNull turns null into "".
        holder.secondText.setVisibility(getEmptyIfNull(Lista.get(position).getTarga()).length() > 0 ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setTypeface(ResourcesCompat.getFont(context, it.ies.support.R.font.fa_regular));
        holder.iconView.setText(context.getString(R.string.Logo_Mezzo));

        // A recycled row still holds labels from its previous item, so they are removed before
        // rebuilding.
        holder.ll_elementi.removeAllViews();

        String elemento = getEmptyIfNull(Lista.get(position).CategoriaDesc);

        // A null or empty category hides the whole label area; otherwise it becomes a one-element
        // list of labels.
        if (!elemento.equals("")) {
            holder.ll_elementi_completo.setVisibility(View.VISIBLE);
            Prepara_Elementi(Collections.singletonList(elemento), holder);
        } else {
            holder.ll_elementi_completo.setVisibility(View.GONE);
        }

        return convertView;
    }

    // raggruppa gli elementi in righe: due per riga, oppure uno solo se lungo
    private void Prepara_Elementi(List<String> stringhe, ViewHolder holder) {
        // count is the number of labels in the open row. A row closes after its second label, or
        // right after any label whose untruncated text has 20 or more characters. For example,
        // "Furgone", "Autocarro leggero pesante", "Gru" gives two rows: the first two labels, then
        // "Gru" alone.
        int count = 0;
        List<LinearLayout> ll_array = new ArrayList<>();
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_params.setMargins(0, 0, 0, 10);
        ll.setLayoutParams(ll_params);

        for (String elemento : stringhe) {
            // Empty strings are skipped without being counted.
            if (elemento.equals(""))
                continue;

            count++;

            TextView elemento_btn = new TextView(context);
            elemento_btn.setText(Common.Taglia_Testo(elemento, 25));
            elemento_btn.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_square_white));

            elemento_btn.setPadding(15, 5, 15, 5);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first label in a row gets no left margin; later ones get 15.
            params.setMargins((count == 1 ? 0 : 15), 0, 15, 0);
            elemento_btn.setLayoutParams(params);
            ll.addView(elemento_btn);

            if (!(elemento.length() >= 20) && (count % 2) != 0)
                continue;

            ll_array.add(ll);

            ll = new LinearLayout(context);
            ll.removeAllViews();
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(ll_params);
            count = 0;
        }

        // Adds a row left open with one label; count 0 means the last row was already added inside
        // the loop.
        if (count == 1)
            ll_array.add(ll);

        for (LinearLayout lin : ll_array)
            holder.ll_elementi.addView(lin);
    }

    /**
     * Reverses the shared list in place without calling notifyDataSetChanged, so the caller must
     * notify for the shown list to change.
     */
    public void reverseList() {
        Collections.reverse(Lista);

    }

    private String getEmptyIfNull(String s) {
        return (s == null ? "" : s);
    }

    /**
     * Reads from the shared list, so any earlier reversal is reflected in the position.
     */
    public Mezzo getItemList(int position) {
        return this.Lista.get(position);
    }
}
