/*
 * Shows a list of description items in a RecyclerView, filters it by case-insensitive substring,
 * and highlights the row whose description equals a selected string. The adapter works directly on
 * the list it was given, clearing and refilling that same object. A snapshot taken at construction
 * holds every item for later filters and restores. A single listener receives row clicks and,
 * after each filter, the search text or null.
 */
package it.ies.mdbdroid.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.List;

public class DescriptionArrowItemAdapter extends RecyclerView.Adapter<DescriptionArrowItemAdapter.SingleItemHolder> {

    /**
     * The caller's own list, displayed and rewritten in place by filter and restoreItems, so the
     * caller sees those changes too.
     */
    private List<DescriptionItem> itemList;
    /**
     * Snapshot of all items at construction; items added to itemList afterwards are not in it and
     * vanish after the next filter.
     */
    private List<DescriptionItem> itemsCopy;
    private OnClickElementListener mOnClickListener;
    private String selected;
    private int selectedColor;

    public void addElementClickListener(OnClickElementListener clickListener) {
        mOnClickListener = clickListener;
    }

    public DescriptionArrowItemAdapter(List<DescriptionItem> itemList) {
        this.itemList = itemList;
        itemsCopy = new ArrayList<>();
        itemsCopy.addAll(itemList);
    }

    public void setSelected(String value) {
        selected = value;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public DescriptionArrowItemAdapter.SingleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.description_arrow_item, parent, false);

        return new DescriptionArrowItemAdapter.SingleItemHolder(view);
    }

    @Override
    public void onBindViewHolder(DescriptionArrowItemAdapter.SingleItemHolder holder, int position) {
        final DescriptionItem item = itemList.get(position);
        holder.textDescription.setText(item.getDescription());

        // Both branches set typeface and color because holders are reused; without the else
        // branch, a row once bold would keep that style when rebound to another item.
        if(selected != null && selected.equals(item.getDescription())) {
            holder.textDescription.setTypeface(null, Typeface.BOLD);
            holder.textDescription.setTextColor(selectedColor);
        } else {
            holder.textDescription.setTypeface(null, Typeface.NORMAL);
            holder.textDescription.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.Black));
        }

        // The listener field is read when the click happens, not at bind time.
        holder.itemView.setOnClickListener(item1 -> mOnClickListener.onClick(item));

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public List<DescriptionItem> getCurrentItems() {
        return itemList;
    }

    public void filter(String text) {
        // clean items
        itemList.clear();

        // An empty query restores every item and reports null, not the empty string, to the
        // listener. Because both sides are lowercased, filter("ab") keeps "Abc" and "cab".
        if (text.isEmpty()) {
            itemList.addAll(itemsCopy);
            text = null;
        } else {
            // search element
            String lowerText = text.toLowerCase();

            for (DescriptionItem item : itemsCopy) {
                if (item.getDescription().toLowerCase().contains(lowerText)) {
                    itemList.add(item);
                }
            }
        }
        notifyDataSetChanged();

        if(mOnClickListener != null) {
            mOnClickListener.dataSetChanged(text);
        }
    }

    /**
     * Refills from the snapshot without calling notifyDataSetChanged or the listener.
     */
    public void restoreItems() {
        itemList.clear();
        itemList.addAll(itemsCopy);
    }

    public class SingleItemHolder extends RecyclerView.ViewHolder {

        public TextView textDescription;

        public SingleItemHolder(View itemView) {
            super(itemView);
            textDescription = itemView.findViewById(R.id.textClassDescription);
        }

    }

    public interface OnClickElementListener {
        void onClick(DescriptionItem item);
        void dataSetChanged(String newText);
    }

}
