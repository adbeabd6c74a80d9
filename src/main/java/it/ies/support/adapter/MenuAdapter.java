/*
 * Binds a list of MenuItem objects to rows that show each item's title and icon. A row layout is
 * inflated only when the list has no recycled view to offer, and its two child views are cached in
 * a holder stored as the row's tag. The list passed to the constructor is also kept as a field,
 * and both getView and getItemList read it directly.
 */
package it.ies.support.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.support.R;

import java.util.List;

import timber.log.Timber;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    private static final String TAG = "MENU_ADAPTER";
    Context context;
    List<MenuItem> menuItemList;

    public MenuAdapter(Context context, int layoutResourceId,
                       List<MenuItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.menuItemList = data;
        Timber.tag(TAG).d("TMENU_ADAPTER CREATED: %s",data);
    }

    /**
     * Returns the entry straight from the list given at construction, so an index outside
     * 0..size-1 throws.
     */
    public MenuItem getItemList(int index) {
        return menuItemList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // holder is attached with setTag for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.single_menu_item, parent, false);

                holder.menuText = (TextView) convertView.findViewById(R.id.menuText);
                holder.menuImage = (ImageView) convertView.findViewById(R.id.menuImage);

                convertView.setTag(holder);
            }
        } else {
            // A recycled row already carries the holder set when it was inflated, so no
            // findViewById lookup is needed on reuse.
            holder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = menuItemList.get(position);

        holder.menuText.setText(item.getTitle());
        holder.menuImage.setImageDrawable(item.getIcon());

        return convertView;

    }

    private static class ViewHolder {
        TextView menuText;
        ImageView menuImage;
    }


}
