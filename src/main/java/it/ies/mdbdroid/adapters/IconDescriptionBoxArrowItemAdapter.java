/*
 * RecyclerView adapter for the class list. itemList is the full source and itemsCopy is the shown
 * subset, so every position refers to itemsCopy. filter rebuilds itemsCopy from itemList and then
 * notifies both the adapter and the listener. Binding inflates one clickable row per class filter
 * under each class row. Clicking a row calls onClick, and clicking a filter row calls
 * onClickFiltered on the listener. The insertOnly switch hides the count and the filters and
 * refreshes every row.
 */
package it.ies.mdbdroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Righe delle classi: riquadro col colore della classe, descrizione, numero di elementi e, sotto,
 * i filtri della classe. In sola inserimento numero e filtri non sono mostrati.
 */
public class IconDescriptionBoxArrowItemAdapter extends RecyclerView.Adapter<IconDescriptionBoxArrowItemAdapter.SingleItemHolder> {

    /**
     * This list is the full source. itemsCopy is the filtered view that positions and the item
     * count refer to.
     */
    private final Context context;
    private final List<IconDescriptionSizeItem> itemList;
    private final List<IconDescriptionSizeItem> itemsCopy;
    private OnClickElementListener mOnClickListener;
    private boolean insertOnly;

    public IconDescriptionBoxArrowItemAdapter(Context context, List<IconDescriptionSizeItem> itemList) {
        this.context = context;
        this.itemList = itemList;
        // The copy is taken once. Later changes to the caller's list show up only after the next
        // filter call.
        itemsCopy = new ArrayList<>(itemList);
    }

    public void addElementClickListener(OnClickElementListener clickListener) {
        mOnClickListener = clickListener;
    }

    public void setIsInsertOnly(boolean insertOnly) {
        this.insertOnly = insertOnly;
        // Every row is rebound so the count and filters appear or disappear at once.
        notifyDataSetChanged();
    }

    @Override
    public SingleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.icon_description_box_arrow_item, parent, false);
        return new SingleItemHolder(view);
    }

    @Override
    public void onBindViewHolder(SingleItemHolder holder, int position) {
        final IconDescriptionSizeItem item = itemsCopy.get(position);
        holder.textDescription.setText(item.getDescription());
        // getIconColor must be a string Color.parseColor accepts, such as #FF0000.
        holder.classColor.setBackgroundColor(Color.parseColor(item.getIconColor()));
        holder.textCount.setText(item.getCount());
        holder.textCount.setVisibility(insertOnly ? View.GONE : View.VISIBLE);
        // The listener is read at click time, so one set after binding still receives clicks.
        holder.itemView.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(item);
            }
        });

        // una riga per ogni filtro della classe
        holder.filtersList.removeAllViews();
        if (!insertOnly) {
            for (DescriptionItem filter : item.getObjectFilters()) {
                View filterRow = LayoutInflater.from(context)
                        .inflate(R.layout.description_arrow_item, holder.filtersList, false);
                ((TextView) filterRow.findViewById(R.id.textClassDescription)).setText(filter.getDescription());
                filterRow.setOnClickListener(v -> {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClickFiltered(item, filter);
                    }
                });
                holder.filtersList.addView(filterRow);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemsCopy.size();
    }

    /**
     * Mostra le classi la cui descrizione contiene il testo (senza distinzione di maiuscole); un
     * testo vuoto le mostra tutte.
     */
    public void filter(String text) {
        itemsCopy.clear();
        // Null or empty text restores every class in its original order.
        if (text == null || text.isEmpty()) {
            itemsCopy.addAll(itemList);
        } else {
            // Both sides are lower-cased, so "RA" matches "Strade".
            String lowerText = text.toLowerCase();
            for (IconDescriptionSizeItem item : itemList) {
                if (item.getDescription().toLowerCase().contains(lowerText)) {
                    itemsCopy.add(item);
                }
            }
        }
        notifyDataSetChanged();
        if (mOnClickListener != null) {
            // The listener hears of the change after every filter call, even when the shown list
            // is the same.
            mOnClickListener.dataSetChanged();
        }
    }

    public class SingleItemHolder extends RecyclerView.ViewHolder {
        public View classColor;
        public TextView textDescription;
        public TextView textCount;
        public LinearLayout filtersList;

        public SingleItemHolder(View itemView) {
            super(itemView);
            classColor = itemView.findViewById(R.id.classColorBox);
            textDescription = itemView.findViewById(R.id.textClassDescription);
            textCount = itemView.findViewById(R.id.textClassCount);
            filtersList = itemView.findViewById(R.id.classFiltersList);
        }
    }

    public interface OnClickElementListener {
        void onClick(IconDescriptionSizeItem item);

        void onClickFiltered(IconDescriptionSizeItem item, DescriptionItem filteredItem);

        void dataSetChanged();
    }
}
