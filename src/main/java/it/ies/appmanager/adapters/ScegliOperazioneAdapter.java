/*
 * Shows the operations a user can choose from, each with a long and a short description and an
 * optional glyph. Every call inflates a fresh row and ignores convertView, so nothing from earlier
 * items carries over and no state is reset by hand.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import it.ies.appmanager.R;
import it.ies.appmanager.classes.Classes;

import java.util.List;

public class ScegliOperazioneAdapter extends ArrayAdapter<Classes.Operazioni> {
	private final Context context;
	private final List<Classes.Operazioni> Lista_Operazioni;
	
	public ScegliOperazioneAdapter(Context context, int r, List<Classes.Operazioni> list) {
		super(context, r, list);
		Lista_Operazioni=list;
		this.context = context;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {		
		   LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   View rowView = inflater.inflate(R.layout.item_assignment_dialog_list_layout, parent, false);
		   TextView immagine_operazione = rowView.findViewById(R.id.iv_image);
	       TextView descrizione = rowView.findViewById(R.id.tv_descrizione);
	       TextView descrizione_short= rowView.findViewById(R.id.tv_descrizione_small);
	       
	       Classes.Operazioni Operazione = Lista_Operazioni.get(position);
	       descrizione.setText(Operazione.DESCRIZIONE);
	       descrizione_short.setText(Operazione.DESCRIZIONE_SMALL);
			// The glyph is text drawn in the fa_solid font resource; the view is hidden when the
			// string is null or empty, so rows without one take no space.
			if (Operazione.Immagine_Stato!=null && !Operazione.Immagine_Stato.isEmpty()) {
				immagine_operazione.setVisibility(View.VISIBLE);
				immagine_operazione.setText(Operazione.Immagine_Stato);
				immagine_operazione.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));
			} else {
				immagine_operazione.setVisibility(View.GONE);
			}

		 return rowView;
	}
}
