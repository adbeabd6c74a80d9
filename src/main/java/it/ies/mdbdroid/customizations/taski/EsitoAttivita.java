/*
 * Collects the data recorded when an activity outcome is registered and serialises it to JSON in
 * two shapes: one for activities and one for segments. The constructor fills the fields from the
 * outcome, mission card and activity. lat, lng, DeviceID and the registration fields are set
 * afterwards through setters. Id fields hold 0 or -1 when unset, and both serialisers drop such
 * values by writing ids only when they are above 0.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.common.Common;

import java.util.Date;

import org.json.JSONObject;

import timber.log.Timber;

public class EsitoAttivita {

	private int IdMissioniScheda;
	private int IdMissione;
	private int IdOperatore;
	private JSONObject CampiRegistrazione;
	private String DataEsecuzione;
	private String Note;
	private int IdTipoSegnalazione;
	private int IdTipoEsito;
	private int IdTipoMotivazione;
	private int Id;
	private int IdMezzo;
	private Boolean AttivitaExtra;
	private int IdMissioniSchedaEseguito;
	private String	CodiceDispositivo;
	private String Descrizione;
    private Double lng;
    private Double lat;
    private String		DeviceID;
    private int id_obiettivo;

	/**
	 * esito and scheda must be non-null, since both are dereferenced; attivita may be null, which
	 * leaves Id at 0.
	 */
	public EsitoAttivita(EsitiInfo esito, MissioneInfo scheda, AttivitaInfo attivita, String codice_dispositivo,
                         int operatore, int mezzo, Date dataAttivita) {
		if (attivita != null) {
            // An activity with no reference key, or with the key "-1", is flagged extra and keeps
            // its objective id. getJsonObject then sends IdObiettivo instead of Id.
            if (attivita.getChiave_riferimento() == null || attivita.getChiave_riferimento().equals("-1")) {
                this.setIdObiettivo(attivita.getId_obiettivo());
                this.setAttivitaExtra(true);
            }
			this.setId(attivita.getId());
		}
		this.setNote("");
		this.setIdMezzo(mezzo);
		this.setIdOperatore(operatore);
		this.setDataEsecuzione(Common.Date_ToJsonFormat(dataAttivita, true));
		this.setIdTipoEsito(esito.id);
		// -1 marks motivation and report type as unset, so getJsonObject leaves both out until a
		// setter stores a positive value.
		this.setIdTipoMotivazione(-1);
		this.setIdTipoSegnalazione(-1);
		// Card, mission and executed-card ids are copied only when positive, so otherwise they
		// stay 0 and are left out of the JSON.
		if (scheda.getId() > 0)
			this.setIdMissioniScheda(scheda.getId());
		if (scheda.getId_missione() > 0)
			this.setIdMissione(scheda.getId_missione());
		if (scheda.getId_schedaEseguito() > 0)
			this.setIdMissioniSchedaEseguito(scheda.getId_schedaEseguito());
		this.setCodiceDispositivo(codice_dispositivo);
	}

	public Boolean getAttivitaExtra() {
		return AttivitaExtra;
	}

	public void setAttivitaExtra(Boolean attivitaExtra) {
		AttivitaExtra = attivitaExtra;
	}

	public int getIdMezzo() {
		return IdMezzo;
	}

	public void setIdMezzo(int mezzo) {
		IdMezzo = mezzo;
	}

	public int getIdOperatore() {
		return IdOperatore;
	}

	public void setIdOperatore(int operatore) {
		IdOperatore = operatore;
	}

	public JSONObject getCampiRegistrazione() {
		return CampiRegistrazione;
	}

	public void setCampiRegistrazione(JSONObject campiRegistrazione) {
		CampiRegistrazione = campiRegistrazione;
	}

	public String getDataEsecuzione() {
		return DataEsecuzione;
	}

	public void setDataEsecuzione(String dataEsecuzione) {
		DataEsecuzione = dataEsecuzione;
	}

	public String getNote() {
		return Note;
	}

	public void setNote(String note) {
		Note = note;
	}

    public void setDeviceID(String _deviceid) {
        DeviceID = _deviceid;
    }

    public String getDeviceID(){ return  DeviceID; }

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getLng() {
		return lng;
	}

	public Double getLat() {
		return lat;
	}

	public int getIdMissione() {
		return IdMissione;
	}

	public void setIdMissioniScheda(int idMissioniScheda) {
		IdMissioniScheda = idMissioniScheda;
	}

	public void setIdMissione(int idMissione) {
		IdMissione = idMissione;
	}

    public int getIdMissioniSchedaEseguito() {
        return IdMissioniSchedaEseguito;
    }

    public void setIdMissioniSchedaEseguito(int idMissioniSchedaEseguito) {
        IdMissioniSchedaEseguito = idMissioniSchedaEseguito;
    }

	public int getIdTipoSegnalazione() {
		return IdTipoSegnalazione;
	}

	public void setIdTipoSegnalazione(int idTipoSegnalazione) {
		IdTipoSegnalazione = idTipoSegnalazione;
	}

	public int getIdTipoEsito() {
		return IdTipoEsito;
	}

	public void setIdTipoEsito(int idTipoEsito) {
		IdTipoEsito = idTipoEsito;
	}

	public int getId() {
		return Id;
	}

    public int getIdObiettivo() {
        return id_obiettivo;
    }

    public void setIdObiettivo(int idObiettivo) {
        this.id_obiettivo = idObiettivo;
    }

	public void setId(int id) {
		Id = id;
	}

	public String getCodiceDispositivo() {
		return CodiceDispositivo;
	}

	public void setCodiceDispositivo(String codiceDispositivo) {
		CodiceDispositivo = codiceDispositivo;
	}

	public int getIdTipoMotivazione() {
		return IdTipoMotivazione;
	}

	public void setIdTipoMotivazione(int idTipoMotivazione) {
		IdTipoMotivazione = idTipoMotivazione;
	}

	public void setDescrizione(String _descrizione)
	{
		Descrizione = _descrizione;
	}

	public String getDescrizione()
	{
		return Descrizione;
	}

	
	public String toString() {
		return "ClassPojo [AttivitaExtra = " + AttivitaExtra + ", IdOperatore = " + IdOperatore + ", CampiRegistrazione = " + CampiRegistrazione + ", DataEsecuzione = " + DataEsecuzione + ", Note = " + Note + ", IdMissioniScheda = " + IdMissioniScheda + ", IdTipoSegnalazione = " + IdTipoSegnalazione + ", IdTipoEsito = " + IdTipoEsito + ", Id = " + Id + ", CodiceDispositivo = " + CodiceDispositivo + ", IdTipoMotivazione = " + IdTipoMotivazione + "]";
	}

	/**
	 * Builds the activity payload. Optional keys are added only when their value is set, and the
	 * fixed IdTipoOrigine 7 is always sent. Any exception is logged with Timber and the object
	 * built so far is returned.
	 */
	public JSONObject getJsonObject()
	{

        JSONObject obj = new JSONObject();

        try {
            
            if (getAttivitaExtra() != null && getAttivitaExtra() == true)
                obj.put("IdObiettivo", this.getIdObiettivo());
            else
                obj.put("Id", this.getId());
    
            if (this.getIdMissione() > 0)
                obj.put("idMissione", this.getIdMissione());

            obj.put("IdTipoOrigine", 7);
            // AttivitaExtra stays null for non-extra activities. org.json's put with a null value
            // removes the key, so the payload then has no AttivitaExtra field.
            obj.put("AttivitaExtra", this.getAttivitaExtra());
            obj.put("DataEsecuzione", this.getDataEsecuzione());
            obj.put("CodiceDispositivo", this.getCodiceDispositivo());

            if (this.getIdOperatore() > 0)
                obj.put("IdOperatore", this.getIdOperatore());
            if (this.getIdMezzo() > 0)
                obj.put("IdMezzo", this.getIdMezzo());

            // Both coordinates must be non-null and non-zero: lat 0 with lng 12 sends no position
            // at all.
            if (this.getLng() != null && this.getLat() != null && this.getLng() != 0 && this.getLat() != 0) {
                obj.put("lat", this.getLat());
                obj.put("lng", this.getLng());
            }

            if (this.getIdTipoEsito() > 0)
                obj.put("IdTipoEsito", this.getIdTipoEsito());
            if (this.getIdTipoMotivazione() > 0)
                obj.put("IdTipoMotivazione", this.getIdTipoMotivazione());
            if (this.getIdTipoSegnalazione() > 0)
                obj.put("IdTipoSegnalazione", this.getIdTipoSegnalazione());
            if (this.getIdMissioniSchedaEseguito() > 0)
                obj.put("IdMissioniSchedaEseguito", this.getIdMissioniSchedaEseguito());


            // Always present, as "" unless changed, because the constructor sets an empty note.
            obj.put("Note", this.getNote());


            if (this.getDeviceID() != null && !this.getDeviceID().equals("")) {
                obj.put("DeviceID", this.getDeviceID());
            }
	}catch(Exception e){
		Timber.d(String.format("Esito_Attivita / %s", e.getMessage()));
    }
        return obj;
	}

	/**
	 * Builds the segment payload. It always sends the activity id as IdEsitoOrig and the objective
	 * id as IdTronco, whatever the extra flag. IdTronco is therefore 0 unless the constructor took
	 * the extra branch or setIdObiettivo was called. Unlike getJsonObject, it never sends
	 * AttivitaExtra.
	 */
	public JSONObject getJsonObjectTronchi()
	{

        JSONObject obj = new JSONObject();
        try {
	        obj.put("IdEsitoOrig", this.getId());
            obj.put("IdTronco", this.getIdObiettivo());
    
            if (this.getIdMissione() > 0)
                obj.put("idMissione", this.getIdMissione());
    
            obj.put("IdTipoOrigine", 7);
            obj.put("DataEsecuzione", this.getDataEsecuzione());
            obj.put("CodiceDispositivo", this.getCodiceDispositivo());

            if (this.getIdOperatore() > 0)
                obj.put("IdOperatore", this.getIdOperatore());
            if (this.getIdMezzo() > 0)
	            obj.put("IdMezzo", this.getIdMezzo());

            // Same rule as the activity payload: a zero or missing coordinate drops both lat and
            // lng.
            if (this.getLng() != null && this.getLat() != null && this.getLng() != 0 && this.getLat() != 0) {
                obj.put("lat", this.getLat());
                obj.put("lng", this.getLng());
            }

            if (this.getIdTipoEsito() > 0)
                obj.put("IdTipoEsito", this.getIdTipoEsito());
            if (this.getIdMissioniSchedaEseguito() > 0)
                obj.put("IdMissioniSchedaEseguito", this.getIdMissioniSchedaEseguito());
            if (this.getIdTipoMotivazione() > 0)
                obj.put("IdTipoMotivazione", this.getIdTipoMotivazione());
            if (this.getIdTipoSegnalazione() > 0)
                obj.put("IdTipoSegnalazione", this.getIdTipoSegnalazione());
    
            obj.put("Note", this.getNote());
    
    
            if (this.getDeviceID() != null && !this.getDeviceID().equals("")) {
                obj.put("DeviceID", this.getDeviceID());
            }
        }catch (Exception e){
	        Timber.d(String.format("getJsonObjectTronchi / %s", e.getMessage()));
        }
        return obj;
	}

}
