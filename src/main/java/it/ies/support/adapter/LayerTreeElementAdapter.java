/*
 * Binds LayerTree items to rows with a name and a check glyph, and reports clicks to the Context,
 * which must implement LayerTreeCallback. Tapping the check area or the row flips the row's shown
 * state and sends it through onSingleLayerTreeChanged; the options area sends the tree name
 * through onLayerOptionClicked. On each bind the shown state is reset from the item's Checked
 * flag, and its Visible flag picks black or light gray text.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.models.LayerTree;

import java.util.List;

import timber.log.Timber;

//ESTENDE ArrayAdapter.class (Implementazione piú semplice:))
public class LayerTreeElementAdapter extends ArrayAdapter<LayerTree>{

    List<LayerTree> Lista;
    Context context;


    //Overridded view holder
    private static class ViewHolder{
        TextView mainText, iconView;
        boolean selected;
        boolean visible;
    }

    public LayerTreeElementAdapter(Context context, int layout_id, List<LayerTree> list) {

        super(context,layout_id,list);

        this.context = context;

        this.Lista = list;


        Timber.tag(TAG).d("THREE ROW ADAPTER CREATED: %s", list);
    }

    /**
     * Reads the list passed to the constructor, which is also the superclass's data.
     */
    public LayerTree getItemList(int pos) {
        return Lista.get(pos);
    }

    private static final String TAG = "LAYER_TREE_ELEM_ADAPTER";







    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent){

        final ViewHolder  holder;

        //if view is null, inflate the layout
        if(view==null)
        {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(mInflater != null)
            {
                //inflate view
                view= mInflater.inflate(R.layout.layer_tree_element,parent,false);

                holder.mainText=(TextView)view.findViewById(R.id.text);
                holder.iconView=(TextView)view.findViewById(R.id.flag);

                view.setTag(holder);
            }

        } else {
            holder = (ViewHolder) view.getTag();
        }

        LinearLayout checkBox =(LinearLayout)view.findViewById(R.id.checkbox);
        // Listeners are set on every bind so the captured position matches the row currently shown
        // in a recycled view.
        checkBox.setOnClickListener((View e) -> {

            // Only the holder state and glyph change here; the item's Checked field is untouched,
            // so a later rebind shows Checked again unless the callback updates it.
            holder.selected = !holder.selected;
            ((LayerTreeCallback)context).onSingleLayerTreeChanged(Lista.get(position).TreeName,holder.selected);
            if(holder.selected) {
                holder.iconView.setText("\uf14a");
            } else {
                holder.iconView.setText("\uf0c8");
            }

        });


        LinearLayout ll =(LinearLayout)view.findViewById(R.id.ll);
        // A tap anywhere on the row behaves like a tap on the check area.
        ll.setOnClickListener((View e) -> {

            holder.selected = !holder.selected;
            ((LayerTreeCallback)context).onSingleLayerTreeChanged(Lista.get(position).TreeName,holder.selected);
            if(holder.selected) {
                holder.iconView.setText("\uf14a");
            } else {
                holder.iconView.setText("\uf0c8");
            }

        });

        LinearLayout options =(LinearLayout)view.findViewById(R.id.options);
        options.setOnClickListener((View e) -> {

            ((LayerTreeCallback)context).onLayerOptionClicked(Lista.get(position).TreeName);

        });


        LayerTree Item = Lista.get(position);

        holder.mainText.setText(Item.TreeName);
        if(Item.Checked) {
            holder.iconView.setText("\uf14a");
            holder.selected = true;
        } else {
            holder.iconView.setText("\uf0c8");
            holder.selected = false;
        }

        // Layers not Visible are drawn in light gray but stay clickable.
        if(Item.Visible) {
            holder.mainText.setTextColor(Color.parseColor("#000000"));
            holder.iconView.setTextColor(Color.parseColor("#000000"));
            holder.visible = true;
        } else {
            holder.mainText.setTextColor(ContextCompat.getColor(getContext(), R.color.IesVeryLightGray));
            holder.iconView.setTextColor(ContextCompat.getColor(getContext(), R.color.IesVeryLightGray));
            holder.visible = false;
        }

        return view;
    }

}
