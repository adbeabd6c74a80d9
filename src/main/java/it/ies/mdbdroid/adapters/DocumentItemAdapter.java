/*
 * ArrayAdapter that shows each DBClassDocuments as a row. Each row has an icon in the Font Awesome
 * solid font and the document's file name. The icon color is resolved once in the constructor and
 * applied only when a row is first inflated.
 */
package it.ies.mdbdroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.support.common.IesThemeInfo;

import java.util.List;

/**
 * Righe dei documenti allegati a un elemento: icona nel colore secondario del tema (rosso se non
 * definito, come la testata degli allegati) e nome del file.
 */
public class DocumentItemAdapter extends ArrayAdapter<DBClassDocuments> {
    private final int resource;
    private final int iconColor;

    public DocumentItemAdapter(Context context, int resource, List<DBClassDocuments> documents, DBClass elementClass, IesThemeInfo themeInfo) {
        super(context, resource, documents);
        this.resource = resource;
        // The theme returns a color resource id. A value of 0 means no secondary color is set, so
        // red is used. Otherwise the resource is resolved once here.
        iconColor = themeInfo.getSecondaryColor() == 0 ? Color.RED : ContextCompat.getColor(context, themeInfo.getSecondaryColor());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The font and color are set only on new rows. Recycled rows keep them, so only the file
        // name is updated on every call.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            TextView icon = row.findViewById(R.id.documentIcon);
            icon.setTypeface(ResourcesCompat.getFont(getContext(), R.font.fa_solid));
            icon.setTextColor(iconColor);
        }
        DBClassDocuments document = getItem(position);
        ((TextView) row.findViewById(R.id.documentName)).setText(document.getFileName());
        return row;
    }
}
