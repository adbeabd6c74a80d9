/*
 * Displays items with a title, a subtitle and three indicators for location, attachments and
 * notes, taking its rows from a working list derived from a source list. The working list starts
 * as a reversed copy of the source. filter rebuilds it from the source in that reversed order,
 * narrowing first by text and then by the three advanced filter settings, while sortList and
 * sortByDistance reorder it in place. Clicks and post-filter notifications go to a single
 * listener. setClassColor must supply a color string before rows are bound, because binding parses
 * it for each indicator that is on.
 */
package it.ies.mdbdroid.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DescriptionSubDescriptionBoxArrowItemAdapter extends RecyclerView.Adapter<DescriptionSubDescriptionBoxArrowItemAdapter.SingleItemHolder> {

    /**
     * Source list, never modified here; every filter starts from it.
     */
    private List<DescriptionSubSizeItem> itemList;
    /**
     * Rows actually displayed. filter replaces this object, so a list obtained earlier from
     * getCurrentItems stops matching the screen after the next filter.
     */
    private List<DescriptionSubSizeItem> itemsCopy;
    private OnClickElementListener mOnClickListener;

    /**
     * Direction flag for sortList: true means the next call sorts ascending, false means
     * descending.
     */
    private boolean trueSense = true;
    /**
     * The three advanced settings use 0 for no filtering, 1 to keep only items having the property
     * and 2 to keep only items lacking it; they stay in effect for later filter calls.
     */
    private int attachSelected;
    private int geoSelected;
    private int noteSelected;

    private int disableColor;
    private String classColor;

    private Location lastKnowLocation;

    public void setAdvancedFilter(int geoSelected, int attachSelected, int  noteSelected, String searchedText) {
        this.geoSelected = geoSelected;
        this.attachSelected = attachSelected;
        this.noteSelected = noteSelected;

        // call the filter
        filter(searchedText);
    }

    public interface OnClickElementListener {
        void onClick(DescriptionSubSizeItem item);
        void dataSetChanged(String newText);
    }

    public void addElementClickListener(OnClickElementListener clickListener) {
        mOnClickListener = clickListener;
    }

    public DescriptionSubDescriptionBoxArrowItemAdapter(List<DescriptionSubSizeItem> itemList) {
        this.itemList = itemList;
        itemsCopy = new ArrayList<>();
        itemsCopy.addAll(itemList);

        // items are shown in reverse order
        trueSense = true;
        Collections.reverse(itemsCopy);
    }

    public void setLastKnowLocation(Location location) {
        lastKnowLocation = location;
    }

    public void setClassColor(String color, int disableColor) {
        classColor = color;

        // color used for disabled indicators
        this.disableColor = disableColor;
    }

    /**
     * Sorts by description and reverses on alternate calls: the first call gives ascending order,
     * the second descending, the third ascending again. compareTo is case-sensitive, so "Zeta"
     * sorts before "alpha".
     */
    public void sortList() {
        Collections.sort(itemsCopy, new SortByDescription());
        if (!trueSense) {
            Collections.reverse(itemsCopy);
        }
        trueSense = !trueSense;
        notifyDataSetChanged();
    }

    /**
     * Items without a location get infinite distance and so sink to the end; a null location
     * leaves the order untouched.
     */
    public void sortByDistance(Location location) {
        if (location != null) {
            Collections.sort(itemsCopy ,new SortByDistance(location));
            notifyDataSetChanged();
        }
    }

    @Override
    public SingleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.description_sub_description_box_arrow_item, parent, false);

        return new DescriptionSubDescriptionBoxArrowItemAdapter.SingleItemHolder(view);
    }

    @Override
    public void onBindViewHolder(SingleItemHolder holder, int position) {
        final DescriptionSubSizeItem item = itemsCopy.get(position);

        // Line breaks become spaces so each text stays on one line; "a\r\nb" becomes "a  b" with
        // two spaces.
        holder.textDescription.setText(item.getDescription().replace("\n"," ").replace("\r"," "));
        holder.subDescription.setText(item.getSubDescription().replace("\n"," ").replace("\r"," "));

        holder.itemView.setOnClickListener(item1 -> mOnClickListener.onClick(item));

        // extra property
        if (item.getGeoLocation() != null && (item.getGeoLocation().getLongitude() != 0 || item.getGeoLocation().getLatitude() != 0)) {
            // The indicator is on only for a non-null location not at exactly 0,0, whereas canGo
            // counts any non-null location as present.
            holder.textIsGeoLocated.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
        } else {
            holder.textIsGeoLocated.setBackgroundTintList(ColorStateList.valueOf(disableColor));
        }

        if (item.getNDoc() > 0) {
            holder.textIsADocPoint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
        } else {
            holder.textIsADocPoint.setBackgroundTintList(ColorStateList.valueOf(disableColor));
        }

        if (item.getNNote() > 0) {
            holder.textIsANotePoint.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(classColor)));
        } else {
            holder.textIsANotePoint.setBackgroundTintList(ColorStateList.valueOf(disableColor));
        }

    }

    @Override
    public int getItemCount() {
        return itemsCopy.size();
    }

    public List<DescriptionSubSizeItem> getCurrentItems() {
        return itemsCopy;
    }

    public void filter(String text) {
        // clean items
        itemsCopy.clear();

        // Both branches walk the source backwards so results keep the reversed order set up in the
        // constructor; null or empty text keeps all rows and reports null to the listener.
        if (text == null || text.isEmpty()) {
            for (int i = itemList.size() - 1; i >= 0; i--) {
                itemsCopy.add(itemList.get(i));
            }
            text = null;
        } else {
            // search element
            String lowerText = text.toLowerCase();

            for (int i = itemList.size() - 1; i >= 0; i--) {
                DescriptionSubSizeItem item = itemList.get(i);
                // Matches case-insensitively in either the title or the subtitle.
                if (item.getDescription().toLowerCase().contains(lowerText) || item.getSubDescription().toLowerCase().contains(lowerText)) {
                    itemsCopy.add(item);
                }
            }
        }

        // check advanced filter
        checkAdvancedFilter();

        notifyDataSetChanged();

        if(mOnClickListener != null) {
            mOnClickListener.dataSetChanged(text);
        }
    }

    /**
     * Runs after the text match, so an item must pass both; collecting into a new list avoids
     * removing from itemsCopy while iterating over it.
     */
    private void checkAdvancedFilter() {
        List<DescriptionSubSizeItem> newItemList = new ArrayList<>();

        // linear search
        for(DescriptionSubSizeItem item : itemsCopy) {
            if(canGo(item)) {
                newItemList.add(item);
            }
        }

        // set the new list
        itemsCopy = newItemList;
    }

    private boolean canGo(DescriptionSubSizeItem item) {
        if(!checkSingleItemProperty(item.getNNote() > 0, noteSelected)) {
            return false;
        }

        if(!checkSingleItemProperty(item.getNDoc() > 0, attachSelected)) {
            return false;
        }

        if(!checkSingleItemProperty(item.getGeoLocation() != null, geoSelected)) {
            return false;
        }

        return true;
    }

    /**
     * Any filter value other than 0, 1 or 2 rejects every item. For example, noteSelected 2 with
     * an item having 3 notes gives hasProperty true, so the item is dropped.
     */
    private boolean checkSingleItemProperty(boolean hasProperty, int filter) {
        return filter == 0 || (filter == 1 && hasProperty) || (filter == 2 && !hasProperty);
    }

    public class SingleItemHolder extends RecyclerView.ViewHolder {

        public TextView textDescription;

        public TextView textCount;

        public TextView subDescription;

        public TextView textIsGeoLocated;

        public TextView textIsADocPoint;

        public TextView textIsANotePoint;

        public SingleItemHolder(View itemView) {
            super(itemView);
            textDescription = itemView.findViewById(R.id.textClassDescription);
            textCount = itemView.findViewById(R.id.textClassCount);
            textIsGeoLocated = itemView.findViewById(R.id.isAGeoPoint);

            textIsADocPoint = itemView.findViewById(R.id.isADocPoint);

            textIsANotePoint = itemView.findViewById(R.id.isANotePoint);
            subDescription = itemView.findViewById(R.id.textClassSubDescription);
        }

    }

    public class SortByDescription implements Comparator<DescriptionSubSizeItem> {
        @Override
        public int compare(DescriptionSubSizeItem i1, DescriptionSubSizeItem i2) {
            return i1.getDescription().compareTo(i2.getDescription());
        }
    }

    public class SortByDistance implements Comparator<DescriptionSubSizeItem> {

        public Location pos;

        public SortByDistance(Location l) {
            pos = l;
        }

        /**
         * Distances are in meters from pos. Two items without a location both give infinity and
         * compare equal, so Collections.sort, being stable, keeps their relative order.
         */
        @Override
        public int compare(DescriptionSubSizeItem i1, DescriptionSubSizeItem i2) {
            // get distance for both items
            float distanceTo1 = i1.getGeoLocation() != null ? pos.distanceTo(i1.getGeoLocation()) : Float.POSITIVE_INFINITY;
            float distanceTo2 = i2.getGeoLocation() != null ? pos.distanceTo(i2.getGeoLocation()) : Float.POSITIVE_INFINITY;

            if (distanceTo1 == distanceTo2) {
                return 0;
            } else {
                if (distanceTo1 > distanceTo2) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }
}
