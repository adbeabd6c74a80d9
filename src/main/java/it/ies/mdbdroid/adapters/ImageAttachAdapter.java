/*
 * BaseAdapter for a grid of attachment Uris. Each cell shows either a Font Awesome icon or an
 * image preview, and optionally the last path segment as the file name. The constructor keeps the
 * caller's list itself, while putList replaces it with a copy and refreshes. Item ids are simply
 * the positions.
 */
package it.ies.mdbdroid.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Griglia degli allegati: per ogni Uri un'icona (o l'anteprima dell'immagine se showPreview) e,
 * se showFileName, il nome del file.
 */
public class ImageAttachAdapter extends BaseAdapter {
    private final Context context;
    private List<Uri> fileList;
    private final boolean showFileName;
    private final boolean showPreview;

    public ImageAttachAdapter(Context context, ArrayList<Uri> fileList, boolean showFileName, boolean showPreview) {
        this.context = context;
        this.fileList = fileList;
        this.showFileName = showFileName;
        this.showPreview = showPreview;
    }

    public void putList(List<Uri> list) {
        // The list is copied, so later changes to the caller's list do not reach the grid until
        // the next putList.
        fileList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Uri getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.image_attach_item, parent, false);
            ((TextView) cell.findViewById(R.id.attachIcon)).setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));
        }
        Uri uri = fileList.get(position);
        TextView icon = cell.findViewById(R.id.attachIcon);
        ImageView preview = cell.findViewById(R.id.attachPreview);
        // The icon and the preview are mutually exclusive. showPreview picks one and hides the
        // other on every bind, so recycled cells never show both.
        icon.setVisibility(showPreview ? View.GONE : View.VISIBLE);
        preview.setVisibility(showPreview ? View.VISIBLE : View.GONE);
        if (showPreview) {
            preview.setImageURI(uri);
        }
        TextView name = cell.findViewById(R.id.attachName);
        name.setVisibility(showFileName ? View.VISIBLE : View.GONE);
        // The name text is set even when hidden. For example, a Uri ending in photos/img1.jpg
        // shows img1.jpg.
        name.setText(uri.getLastPathSegment());
        return cell;
    }
}
