/*
 * Abstract BaseAdapter over a caller-owned list and a fixed column count. Count, items and ids
 * come straight from the list. reorderItems swaps two entries in place and refreshes the grid, and
 * subclasses supply getView.
 */
package it.ies.appmanager.components.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Grid adapter base: holds the items and the column count; subclasses draw the rows.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private final List<?> mItems;
    private final int mColumnCount;

    /**
     * The list is not copied, so swaps made here change the caller's list too.
     */
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mItems = items;
        mColumnCount = columnCount;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes after a swap.
        return position;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Only the upper bound is checked. With five items, moving 0 to 3 exchanges those two
        // entries without shifting the others, and a target of 5 does nothing. An unmodifiable
        // list makes Collections.swap throw UnsupportedOperationException.
        if (newPosition < getCount()) {
            Collections.swap(mItems, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }
}
