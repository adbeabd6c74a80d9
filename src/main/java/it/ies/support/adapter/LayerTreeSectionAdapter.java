/*
 * Binds MainLayerTree sections, each with a check glyph, an expand arrow and a nested ListView of
 * its LayerTree children. On each bind the children are picked from Lista by matching MainTreeName
 * to the section's TreeName and given a new LayerTreeElementAdapter on this Context, so child and
 * section events reach the same LayerTreeCallback. Checking a section calls
 * onMainLayerTreeChanged; expanding shows the nested list and gives its container a minimum height
 * from getSize, as nested scrolling is off. Check and expansion restart from the model's Checked
 * and Expanded flags on every bind.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.models.LayerTree;
import it.ies.support.models.MainLayerTree;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

//ESTENDE ArrayAdapter.class (Implementazione piú semplice:))
public class LayerTreeSectionAdapter extends ArrayAdapter<MainLayerTree>{

    List<MainLayerTree> ListaTree;
    List<LayerTree> Lista;
    Context context;
    /**
     * Screen density factor getSize uses to turn the fixed per-row height into pixels.
     */
    float pxDensity;


    //Overridded view holder
    private static class ViewHolder{

        TextView mainText, iconText, arrowText;
        ListView listView;
        boolean selected;
        boolean expanded;
        LinearLayout llList;

    }

    public LayerTreeSectionAdapter(Context context, int layout_id, List<MainLayerTree> listTree, List<LayerTree> list, float pxDensity) {

        super(context,layout_id,listTree);

        this.context = context;

        this.Lista = list;
        this.ListaTree = listTree;

        Timber.tag(TAG).d("THREE ROW ADAPTER CREATED: %s", listTree);

        this.pxDensity = pxDensity;
    }

    public MainLayerTree getItemList(int pos) {
        return ListaTree.get(pos);
    }

    private static final String TAG = "LAYER_TREE_SECT_ADAPTER";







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
                view= mInflater.inflate(R.layout.layer_tree_section,parent,false);

                holder.arrowText=(TextView) view.findViewById(R.id.arrow);

                holder.mainText=(TextView)view.findViewById(R.id.text);
                holder.iconText=(TextView)view.findViewById(R.id.flag);
                holder.listView=(ListView)view.findViewById(R.id.listView);
                holder.listView.setNestedScrollingEnabled(false);

                view.setTag(holder);
            }

        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Scans every LayerTree on each bind; a child appears only if its MainTreeName equals this
        // section's TreeName exactly.
        List<LayerTree> List = new ArrayList<>();
        for(LayerTree l : Lista) {
            if(l.MainTreeName.equals(ListaTree.get(position).TreeName))
                List.add(l);
        }


        LayerTreeElementAdapter elemAdapter = new LayerTreeElementAdapter(context,R.layout.layer_tree_element,List);

        holder.listView.setAdapter(elemAdapter);


        LinearLayout checkBox =(LinearLayout)view.findViewById(R.id.checkbox);
        // Toggles only the section's glyph and holder state and reports it; the child rows are not
        // changed here.
        checkBox.setOnClickListener((View e) -> {

            holder.selected = !holder.selected;
            ((LayerTreeCallback)context).onMainLayerTreeChanged(ListaTree.get(position).TreeName, holder.selected);
            if(holder.selected) {
                holder.iconText.setText("\uf14a");
            } else {
                holder.iconText.setText("\uf0c8");
            }

        });



        LinearLayout first =(LinearLayout)view.findViewById(R.id.firstPart);
        // The listener reads holder.llList, which is assigned just below; that is in time because
        // it runs only on a later click.
        first.setOnClickListener((View e) -> {

            holder.expanded = !holder.expanded;
            if(holder.expanded) {
                holder.arrowText.setText("\uf0dd");
                holder.listView.setVisibility(View.VISIBLE);
                holder.llList.setMinimumHeight(getSize(List.size()));
            } else {
                holder.arrowText.setText("\uf0da");
                holder.listView.setVisibility(View.GONE);
                holder.llList.setMinimumHeight(0);
            }

        });

        holder.llList = (LinearLayout) view.findViewById(R.id.ll);

        MainLayerTree Item = ListaTree.get(position);

        holder.mainText.setText(Item.TreeName);
        if(Item.Checked) {
            holder.iconText.setText("\uf14a");
            holder.selected = true;
        } else {
            holder.iconText.setText("\uf0c8");
            holder.selected = false;
        }
        // Item.Expanded, not the last click, decides expansion on each bind, since clicks change
        // only the holder.
        if(Item.Expanded) {
            holder.arrowText.setText("\uf0dd");
            holder.expanded = true;
            holder.listView.setVisibility(View.VISIBLE);
            holder.llList.setMinimumHeight(getSize(List.size()));
        } else {
            holder.arrowText.setText("\uf0da");
            holder.expanded = false;
            holder.listView.setVisibility(View.GONE);
            holder.llList.setMinimumHeight(0);
        }

        return view;
    }

    /**
     * Minimum height in pixels for row children at 38 density-scaled units each: 3 rows at density
     * 2.0 give round(38 × 2.0 × 3) = 228.
     */
    private int getSize(int row) {
        return Math.round(38*pxDensity*row);
    }

}
