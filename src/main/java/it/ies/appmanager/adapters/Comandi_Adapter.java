/*
 * Shows a list of commands, each with its position, its text and an icon for its delivery state.
 * Each row is inflated once and its views are cached in a ViewHolder stored as the view's tag.
 * Each getView call rebinds every field from the item at that position, so recycled rows never
 * keep stale values.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.ies.appmanager.R;
import it.ies.mdbdroid.customizations.Classes.Classes;

import java.util.List;

import timber.log.Timber;

public class Comandi_Adapter extends ArrayAdapter<Classes.Comandi> {
	private static final String TAG = "COMANDI_ADAPTER";
	private final Context context;
	private final List<Classes.Comandi> Lista;

	public Comandi_Adapter(Context context, int textViewResourceId, List<Classes.Comandi> lista) {
		super(context, textViewResourceId, lista);
		this.context = context;
		Lista = lista;
		Timber.tag(TAG).d("COMANDI ADAPTER CREATED: %s", lista);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows and getView is never
		// reached.
		return (Lista != null ? Lista.size() : 0);
	}


	private static class ViewHolder {
		TextView mainText, textNumerico;
		ImageView iconView;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {

			viewHolder = new ViewHolder();

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.single_command_item, parent, false);

			viewHolder.mainText = convertView.findViewById(R.id.textMainText);
			viewHolder.textNumerico = convertView.findViewById(R.id.textNumerico);
			viewHolder.iconView = convertView.findViewById(R.id.imageIconType);
			// Clears the icon at inflation; getView still sets an icon in every branch below.
			viewHolder.iconView.setImageResource(android.R.color.transparent);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.textNumerico.setText(Lista.get(position).Posizione);
		// Removes every CRLF pair so a command ending in "\r\n" is shown on a single line; a lone
		// CR or LF is left as it is.
		viewHolder.mainText.setText(Lista.get(position).Comando.replace("\r\n", ""));

		// Four icon states: sent and answered shows the delivery icon when executed, or the cancel
		// icon when not; sent but unanswered shows flash-off; not yet sent shows flash-on.
		if (Lista.get(position).Inviato && Lista.get(position).Ricevuto_Risposta) {
			if (Lista.get(position).Eseguito) {
				viewHolder.iconView.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
			} else {
				viewHolder.iconView.setImageResource(R.drawable.ic_icon_azioni_annulla_big);
			}
		} else {

			if (Lista.get(position).Inviato) {
				viewHolder.iconView.setImageResource(R.drawable.ic_flash_off_white_18dp);
			} else {
				viewHolder.iconView.setImageResource(R.drawable.ic_flash_on_white_18dp);
			}

		}

		return convertView;
	}

}
