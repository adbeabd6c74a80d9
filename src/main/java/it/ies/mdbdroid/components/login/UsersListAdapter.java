/*
 * Binds User objects to single_item rows for the login list. Each row shows the display name, the
 * operator's company name when there is one, a font icon, and the operator's categories laid out
 * as rows of labels. Rows are recycled through a ViewHolder kept in the view tag. The adapter
 * keeps the list reference it was given, so reverseList reorders that list in place and
 * getItemList indexes the same order that getView displays.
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

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;
import it.ies.support.common.Common;
import it.ies.support.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersListAdapter extends ArrayAdapter<User> {

    Context context;
    List<User> Lista;

    private static final String TAG = "OPERATORI_ADAPTER";

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView mainText;
        TextView secondText;
        TextView iconView;
        LinearLayout ll_elementi , ll_elementi_completo;
    }

    public UsersListAdapter(Context context, int layout, List<User> objects)
    {
        super(context, layout, objects);
        this.context = context;
        this.Lista = objects;
        Log.d(TAG , "OPERATORI ADAPTER CREATED: "+objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        UsersListAdapter.ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new UsersListAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.single_item, parent, false);

            holder.mainText = convertView.findViewById(R.id.textMainText);
            holder.secondText = convertView.findViewById(R.id.textThirdText);
            holder.iconView = convertView.findViewById(R.id.tv_imageIconType);
            holder.ll_elementi_completo = convertView.findViewById(R.id.ll_elementi_completo);
            holder.ll_elementi = convertView.findViewById(R.id.ll_elementi);

            convertView.setTag(holder);
        }
        else
        {
            holder = (UsersListAdapter.ViewHolder) convertView.getTag();
        }

        holder.mainText.setText(getEmptyIfNull(Lista.get(position).getFullDisplayName()));

        // Visibility is reset on every bind because a recycled row may have had its company line
        // hidden.
        holder.secondText.setVisibility(View.VISIBLE);
        if (Lista.get(position).operatore != null && Lista.get(position).operatore.SocietaName != null && Lista.get(position).operatore.SocietaName.length() != 0)
        {
            holder.secondText.setText(getEmptyIfNull(Lista.get(position).operatore.SocietaName));
        }
        else
        {
            holder.secondText.setVisibility(View.GONE);
        }

        holder.iconView.setVisibility(View.VISIBLE);

        holder.iconView.setTypeface(ResourcesCompat.getFont(context, it.ies.support.R.font.fa_regular));
        holder.iconView.setText(context.getString(R.string.Logo_Utente));

        // A recycled row still holds the previous user's category labels, so they are cleared
        // before new ones are added.
        holder.ll_elementi.removeAllViews();

        if (Lista.get(position).operatore != null && Lista.get(position).operatore.categorie.size() > 0)
        {
            holder.ll_elementi_completo.setVisibility(View.VISIBLE);
            Prepara_Elementi(Lista.get(position).operatore.categorie , holder);
        }
        else
        {
            holder.ll_elementi_completo.setVisibility(View.GONE);
        }

        return convertView;
    }

    private String getEmptyIfNull(String stringa) {
        return (stringa == null ? "" : stringa);
    }

    public void reverseList() { Collections.reverse(this.Lista); }

    public User getItemList(int position)
    {
        return Lista.get(position);
    }

    // Lays the categories out in rows of at most two labels; a long label closes its row
    private void Prepara_Elementi(List<String> categorie , ViewHolder viewholder)
    {
        List<View> elementi = new ArrayList<>();
        LinearLayout parentLayout = new LinearLayout(this.context);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLayout.setMargins(0,0,0,10);
        parentLayout.setLayoutParams(paramsLayout);

        int tot_element = 0;

        for (String msg : categorie )
        {
            // Empty categories are skipped and do not count toward the labels in a row.
            if(msg.equals("")){
                continue;
            }
            tot_element++;

            TextView elementoTesto = new TextView(this.context);
            elementoTesto.setText(Common.Taglia_Testo(msg,25));
            elementoTesto.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_square_white));
            elementoTesto.setPadding(15, 5, 15, 5);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The first label in a row gets no left margin.
            params.setMargins(tot_element == 1 ? 0 : 15, 0, 15, 0);

            elementoTesto.setLayoutParams(params);

            parentLayout.addView(elementoTesto);

            // Example: "A", "B", "C" give rows [A, B] and [C]. A label of 20 or more characters
            // closes its row at once, so "A" followed by a long label gives [A, long], and a long
            // label first sits alone.
            if (msg.length() < 20)
            {
                if (tot_element%2 != 0)
                {
                    continue;
                }
            }
            elementi.add(parentLayout);
            // A new layout is started because the finished one is already queued in elementi;
            // every row shares paramsLayout.
            parentLayout = new LinearLayout(this.context);
            parentLayout.removeAllViews();
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.setLayoutParams(paramsLayout);
            tot_element = 0;
        }
        // At this point tot_element is 0 or 1. A value of 1 means one short label is still in an
        // unqueued row.
        if (tot_element == 1)
        {
            elementi.add(parentLayout);
        }

        for (View view : elementi)
        {
            viewholder.ll_elementi.addView(view);
        }
    }
}
