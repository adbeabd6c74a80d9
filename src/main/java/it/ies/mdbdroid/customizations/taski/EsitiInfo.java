/*
 * Holds one outcome type for an activity type: its description, display colour and motivation and
 * closing flags. Template and step data is attached afterwards through setters. Instances come
 * either from a cursor or from the three-value constructor.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.graphics.Color;

import java.util.List;

public class EsitiInfo {

	public Integer id;
	public Integer id_tipo_attivita;
	public String descrizione;
	private String colore;
	private boolean hasTemplate;

	private Boolean hasMotivazione;
	private Boolean Motivazioni_Obbligatorie;

	private List<TemplatePackageInfo> templates;
	private int step_numbers;

	private boolean chiuso;

	public EsitiInfo (int id, int id_tipo_attivita, String descrizione){
		this.id = id;
		this.id_tipo_attivita = id_tipo_attivita;
		this.descrizione = descrizione;
	}

	/**
	 * Columns must be id, activity type, description, colour, mandatory-motivations flag and
	 * closed flag, in this order. Only 1 counts as true. hasMotivazione, templates and
	 * step_numbers are not read here and stay unset.
	 */
	public EsitiInfo (Cursor c) {
		this.id = c.getInt(0);
		this.id_tipo_attivita = c.getInt(1);
		this.descrizione = c.getString(2);
		this.colore = c.getString(3);
		this.setMotivazioni_Obbligatorie(c.getInt(4) == 1);
		this.chiuso = c.getInt(5) == 1;
	}

	public boolean get_Chiuso() {
		return chiuso;
	}

	public void set_Chiuso(boolean chiuso) {
		this.chiuso = chiuso;
	}

	public void setColore(String colore) {
		this.colore = colore;
	}

	/**
	 * colore must hold a string that Color.parseColor accepts, such as "#RRGGBB". Otherwise
	 * parseColor throws IllegalArgumentException. The three-value constructor never sets it.
	 */
	public int getColore() {
		return Color.parseColor(this.colore);
	}

	public Boolean getHasMotivazione() {
		return this.hasMotivazione;
	}

	public Boolean getMotivazioni_Obbligatorie() {
		return Motivazioni_Obbligatorie;
	}

	public void setMotivazioni_Obbligatorie(Boolean motivazioni_Obbligatorie) {
		Motivazioni_Obbligatorie = motivazioni_Obbligatorie;
	}

	public void setHasMotivazione(Boolean hasMotivazione) {
		this.hasMotivazione = hasMotivazione;
	}

	public void setHasTemplate(boolean hasTemplate) {
		this.hasTemplate = hasTemplate;
	}

	public boolean getHasTemplate() {
        return this.hasTemplate;
    }

	public void setTemplates(List<TemplatePackageInfo> templates) {
		this.templates = templates;
	}

	public List<TemplatePackageInfo> getTemplates() {
		return this.templates;
	}

	public void setStep_numbers(int step_numbers) {
		this.step_numbers = step_numbers;
	}

	public int getStep_numbers() {
		return step_numbers;
	}
}
