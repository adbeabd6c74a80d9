/*
 * Adapter for a filterable list of checkable rows built from IIdDescrizioneCheckbox items. The
 * constructors copy the given items into list, the rows shown, and itemsCopy, the full set; filter
 * rebuilds list from itemsCopy and setNewList replaces both. Selection lives in the items
 * themselves through setSetSelected, so it survives filtering, and setCheckBox toggles it with
 * optional single selection. getCount and getView read list rather than the superclass's data, and
 * getItem returns null, so callers reach items through getList or setCheckBox's return value.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.R;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxAdapter extends ArrayAdapter<IIdDescrizioneCheckbox> {

    private final Context ctx;
    private List<IIdDescrizioneCheckbox> list;
    /**
     * When true, getView hides the long description and its barrier on every row.
     */
    private final boolean hideLong;
    /**
     * Color resource id for the check box button; -1 leaves the default tint.
     */
    private final int checkTint;
    //List copy for filter
    private List<IIdDescrizioneCheckbox> itemsCopy;

    public CheckBoxAdapter(@NonNull Context context, int layout_id, @NonNull List<? extends IIdDescrizioneCheckbox> objects, int checkBoxTint) {
        super(context, layout_id, (List<IIdDescrizioneCheckbox>) objects);

        this.ctx = context;

        this.list = new ArrayList<>();
        this.itemsCopy = new ArrayList<>();

        for(IIdDescrizioneCheckbox elem: objects) {
            this.list.add(elem);
            this.itemsCopy.add(elem);
        }

        this.checkTint = checkBoxTint;
        this.hideLong = false;
    }

    public CheckBoxAdapter(@NonNull Context context, int layout_id, @NonNull List<? extends IIdDescrizioneCheckbox> objects, int checkBoxTint, boolean hideLong) {
        super(context, layout_id, (List<IIdDescrizioneCheckbox>) objects);

        this.ctx = context;

        this.list = new ArrayList<>();
        this.itemsCopy = new ArrayList<>();

        for(IIdDescrizioneCheckbox elem: objects) {
            this.list.add(elem);
            this.itemsCopy.add(elem);
        }

        this.hideLong = hideLong;

        this.checkTint = checkBoxTint;
    }


    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(view==null && mInflater != null)
            view=mInflater.inflate(R.layout.ies_simple_check_box, viewGroup,false);

        // With no recycled view and no inflater there is nothing to fill, so null is returned.
        if(view ==null)
            return view;

        TextView text=view.findViewById(R.id.singleCheckedTextView);
        CheckBox singleCheckBox= view.findViewById(R.id.singleCheckedCheckBox);
        View barrier = view.findViewById(R.id.labelBarrier);

        if(this.checkTint != -1) {
            singleCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.ctx, this.checkTint)));
        }


        TextView textHint=view.findViewById(R.id.singleHintCheckedTextView);

        // The hint shows the long description only when it differs from the short one; an item
        // whose two texts match gets an empty hint.
        if(!list.get(i).getLongDescription().equals(list.get(i).getDescription()) ) {
            textHint.setText(list.get(i).getLongDescription());
        } else
            textHint.setText("");

        if(this.hideLong) {

            textHint.setVisibility(View.GONE);
            barrier.setVisibility(View.GONE);
        }

        text.setText(list.get(i).getDescription());

        singleCheckBox.setChecked(list.get(i).getSelected());

        return view;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }


    @Override
    public IIdDescrizioneCheckbox getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    //Classe x iniziale "Seleziona Tutti"
    class DummyElement implements IIdDescrizioneCheckbox {
        /**
         * Holds the selection of this fixed element, whose ids are both "-1" and whose text comes
         * from the Seleziona_Tutti string.
         */
        boolean selected;

        @Override
        public boolean getSelected() { return selected; }


        @Override
        public String getUniqueId() { return "-1"; }

        public String getId() {
            return "-1";
        }

        @Override
        public String getDescription() { return ctx.getString(R.string.Seleziona_Tutti); }

        @Override
        public String getLongDescription() { return ""; }


        @Override
        public void setSetSelected(boolean selectedParam) {
            this.selected=selectedParam;
        }
    }

    /**
     * Toggles the item at position in the current, possibly filtered, list. If it ends up selected
     * and singleSelect is true, every other shown item is cleared: with rows 0 and 2 selected,
     * toggling row 1 leaves only row 1 selected. Deselecting leaves the others unchanged. Returns
     * the toggled item.
     */
    public IIdDescrizioneCheckbox setCheckBox(int position, boolean singleSelect) {
        list.get(position).setSetSelected(!list.get(position).getSelected());

        if(list.get(position).getSelected() && singleSelect){
            for(int i=0; i<list.size(); i++) {
                if(i!=position)
                    list.get(i).setSetSelected(false);
            }
        }

        notifyDataSetChanged();
        return list.get(position);
    }

    /**
     * Replaces both the shown and the full list with the new items, dropping any active filter.
     */
    public void setNewList(List<? extends IIdDescrizioneCheckbox> objects) {
        this.list = new ArrayList<>();
        this.itemsCopy = new ArrayList<>();

        for(IIdDescrizioneCheckbox elem: objects) {
            this.list.add(elem);
            this.itemsCopy.add(elem);
        }

        notifyDataSetChanged();
    }

    public List<IIdDescrizioneCheckbox> getList() {
        return list;
    }


    //metodo di filter della lista
    public void filter(String text) {
        // Case-insensitive substring match on the short or long description over the full set; an
        // empty text restores every item. Since list is refilled, positions passed to setCheckBox
        // afterwards refer to the filtered order.
        list.clear();
        if(text.isEmpty()){
            list.addAll(itemsCopy);
        } else{
            text = text.toLowerCase();
            for(IIdDescrizioneCheckbox item: itemsCopy){
                if(item.getDescription().toLowerCase().contains(text) || item.getLongDescription().toLowerCase().contains(text)){
                    list.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

}
