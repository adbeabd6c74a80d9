/*
 * Shows the bitmaps of Common.Device.Elenco_File in a grid, one image per entry. The count and the
 * images are read from that shared list on each call, so the grid follows whatever the list holds
 * when it next lays out.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import it.ies.appmanager.R;
import it.ies.mdbdroid.customizations.Classes.Common;

public class ImageAdapter extends BaseAdapter {
	private final Context myContex;

	public ImageAdapter(Context cnt)
	{
		myContex=cnt;
	}

	@Override
	public int getCount() {
		return Common.Device.Elenco_File.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) myContex
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// inflate a new view
			convertView = mInflater.inflate(R.layout.single_image, parent, false);
		}
		
		// The image view is looked up on every call, even on a recycled view, because no holder is
		// cached.
		ImageView imageView = convertView.findViewById(R.id.grid_image);
		imageView.setImageBitmap(Common.Device.Elenco_File.get(position).bm);

		return convertView;
	}
}
