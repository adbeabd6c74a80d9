/*
 * Serializable record holding operator id, vehicle id, device code, mode, origin and a date
 * string, built either empty or from a User and a Mezzo.
 */
package it.ies.support.models;

import java.io.Serializable;

public class CheckBody implements Serializable {

    public Integer id_operatore;
    public Integer id_mezzo;
    public String codice_dispositivo;
    public Integer id_tipo_modalita;
    public Integer id_tipo_origine;
    public String data;

    public CheckBody(){

    }

    public CheckBody(User operatore, Mezzo m, String DATA, String device, int modalita, int tag){
        // operatore must be non-null, but its nested operatore and m may be null, which leaves the
        // matching id null.
        id_operatore = operatore.operatore != null ? operatore.operatore.ID : null;
        id_mezzo = m != null ? m.ID : null;
        codice_dispositivo = device;
        id_tipo_modalita =  modalita;
        id_tipo_origine = tag;
        data = DATA;
    }
}
