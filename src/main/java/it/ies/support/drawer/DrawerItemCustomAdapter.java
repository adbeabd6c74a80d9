/*
 * Adapts an ObjectDrawerItem array to a list that may hold one extra separator position. getItem
 * maps list positions back to array indices and returns null for the separator. getView uses that
 * null to show the separator view and hide the row. selectItem writes the selected flag on the
 * items and redraws. getView then picks each item's normal or void icon and colour from that flag.
 */
package it.ies.support.drawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

import timber.log.Timber;

/**
 * Rows of the navigation drawer. A separator row stands at position exitMenuItem, so the exit
 * item (index exitMenuItem of the array) is shown, and reported, at position exitMenuItem+1:
 * the position IesDrawerActivity.onNavigationDrawerItemSelected takes for exit.
 */
public class DrawerItemCustomAdapter extends BaseAdapter {

    private static final String TAG = "DRAWER_ADAPTER";
    Activity mContext;
    int layoutResourceId;
    ObjectDrawerItem[] data;
    /**
     * An array index; any value outside 0..data.length-1, such as -1, means no separator, and
     * positions then equal indices.
     */
    int exitMenuItem;

    public DrawerItemCustomAdapter(Activity mContext, int layoutResourceId, ObjectDrawerItem[] data, int exitMenuItem) {
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.exitMenuItem = exitMenuItem;
        Timber.tag(TAG).d("DRAWER_ADAPTER CREATED: %s", data.length);
    }

    private boolean hasSeparator() {
        return exitMenuItem >= 0 && exitMenuItem < data.length;
    }

    private boolean isSeparator(int position) {
        return hasSeparator() && position == exitMenuItem;
    }

    @Override
    public int getCount() {
        // Example: 5 items with exitMenuItem 4 give 6 positions.
        return hasSeparator() ? data.length + 1 : data.length;
    }

    @Override
    public ObjectDrawerItem getItem(int position) {
        if (isSeparator(position)) return null;
        // Trace with exitMenuItem 4: positions 0-3 map to indices 0-3, position 4 is the
        // separator, and position 5 maps to index 4.
        return data[hasSeparator() && position > exitMenuItem ? position - 1 : position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, and the separator counts as a position.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per row, so the separator cannot be clicked
        // or selected.
        return !hasSeparator();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    /**
     * Marks the row at this list position as the only selected one.
     */
    public void selectItem(int position) {
        for (int i = 0; i < getCount(); i++) {
            ObjectDrawerItem item = getItem(i);
            // The separator is skipped. A position that is the separator or out of range leaves
            // every item unselected. The flag lives on the item objects, so it lasts as long as
            // they do.
            if (item != null) item.selected = (i == position);
        }
        // Makes the list rebind its rows, so getView applies the new icons and colours.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child lookups are done once per inflated view and cached in its tag for recycled views.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
            holder.sectionTitle = convertView.findViewById(R.id.drawerSectionTitle);
            holder.row = convertView.findViewById(R.id.drawerRow);
            holder.icon = convertView.findViewById(R.id.drawerIcon);
            holder.iconFont = convertView.findViewById(R.id.drawerIconFont);
            holder.name = convertView.findViewById(R.id.drawerName);
            holder.separator = convertView.findViewById(R.id.drawerSeparator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ObjectDrawerItem item = getItem(position);
        // Every visibility is set on each bind because a recycled view may last have shown the
        // separator or an item.
        holder.separator.setVisibility(item == null ? View.VISIBLE : View.GONE);
        holder.row.setVisibility(item == null ? View.GONE : View.VISIBLE);
        holder.sectionTitle.setVisibility(item == null || item.sectionTitle == null ? View.GONE : View.VISIBLE);
        if (item == null) return convertView;

        holder.sectionTitle.setText(item.sectionTitle);
        holder.name.setText(item.name);

        // Not selected rows show the void icon and colour, where the item has one
        int icon = (item.selected || item.void_icon == 0) ? item.icon : item.void_icon;
        // Example: an unselected item with void_iconFont null uses iconFont in both states, while
        // one that has a void glyph switches glyphs when selected.
        String iconFont = (item.selected || item.void_iconFont == null) ? item.iconFont : item.void_iconFont;
        int color = (item.selected || item.voidColor == 0) ? item.mainColor : item.voidColor;

        // A font glyph wins over the image resource whenever one is chosen.
        if (iconFont != null) {
            holder.icon.setVisibility(View.GONE);
            holder.iconFont.setVisibility(View.VISIBLE);
            holder.iconFont.setTypeface(ResourcesCompat.getFont(mContext, R.font.fa_solid));
            holder.iconFont.setText(iconFont);
        } else {
            holder.iconFont.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(icon);
        }
        // Only a positive colour resource id is applied; otherwise the name and glyph colours are
        // left as they were.
        if (color > 0) {
            holder.name.setTextColor(ContextCompat.getColor(mContext, color));
            holder.iconFont.setTextColor(ContextCompat.getColor(mContext, color));
        }
        return convertView;
    }

    /**
     * Cached child views of one drawer row, stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView sectionTitle;
        View row;
        ImageView icon;
        TextView iconFont;
        TextView name;
        View separator;
    }
}
