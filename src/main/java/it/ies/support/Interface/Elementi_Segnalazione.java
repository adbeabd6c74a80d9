/*
 * Read-only contract for a record carrying ids, dates, report data, notes, error and upload flags,
 * a device id, address codes, quick values and attached files; getPosizione is the only member
 * taking an argument, an address string, and returns an android Location.
 */
package it.ies.support.Interface;

import android.location.Location;

import java.util.List;

public interface Elementi_Segnalazione {

    public Location getPosizione(String Address);
    public String getIdCliente();
    public Integer getIdCondominio();
    public int getID();
    public int getIdTipologia();
    public String getDataInserimento();
    public String getDatiSegnalazione();
    public String getNote();
    public boolean getErrore();
    public boolean getUploaded();
    public String getID_Dispositivo();
    public String getIdContratto();
    public Integer getIdCategoria();
    public Integer getID_Servizio();
    public String getCivico_intervento();
    public String getCodeComune();
    public String getCodeVia();
    public String getDenominazione();
    public List<String> getValoriRapidi();
    public List<String> getFileAllegati();

    public String getDescErrore();

    public String getDescStato();

    public String getDataEsecuzione();
    public String getTipoServizio();



    public String getCodice_Letto();

}
