/*
 * Groups the data types of the help desk flow as static nested classes. Segnalazioni holds a
 * report as stored on the device and is read only through getters. Segnalazione_Upload_JSON,
 * Classe_Tipologia and Classe_Dati_Servizio nest inside one another to form the body of a new
 * report. The remaining classes carry lookup lists and the black box of a vehicle.
 */
package it.ies.mdbdroid.customizations.Classes;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Oggetti delle segnalazioni HelpDesk (ticket, categorie, servizi, magazzino) e del blackbox dei mezzi
 */
public class Helpdesk {

    /**
     * Segnalazione raccolta sul dispositivo, da inviare.
     */
    public static class Segnalazioni {
        /**
         * No constructor or setter assigns these fields, so they keep their defaults unless
         * something fills them by reflection.
         */
        private int ID;
        private int idTipologia;
        private String dataInserimento;
        private String geometry;
        private String codeComune;
        private String codeVia;
        private String civico_intervento;
        private String idContratto;
        private String idCliente;
        /**
         * idCondominio and idCategoria are Integer, so they can be null where an int field would
         * read 0.
         */
        private Integer idCondominio;
        private String ID_Dispositivo;
        private String note;
        private Integer idCategoria;
        private String ID_Servizio;
        private String codice_Letto;
        private String tipoServizio;
        /**
         * The list starts empty, so getFileAllegati returns a non-null list unless the field is
         * replaced.
         */
        private List<String> fileAllegati = new ArrayList<>();

        public int getID() {
            return ID;
        }

        public int getIdTipologia() {
            return idTipologia;
        }

        public String getDataInserimento() {
            return dataInserimento;
        }

        /**
         * Posizione dal WKT salvato nel sistema srid.
         */
        public Location getPosizione(String srid) {
            // Converts the stored geometry text using the given srid; the result depends entirely
            // on MDBGeoHelper.getGooglCoordinates.
            return it.ies.mdbdroid.MDBGeoHelper.getGooglCoordinates(geometry, srid);
        }

        public String getCodeComune() {
            return codeComune;
        }

        public String getCodeVia() {
            return codeVia;
        }

        public String getCivico_intervento() {
            return civico_intervento;
        }

        public String getIdContratto() {
            return idContratto;
        }

        public String getIdCliente() {
            return idCliente;
        }

        public Integer getIdCondominio() {
            return idCondominio;
        }

        public String getID_Dispositivo() {
            return ID_Dispositivo;
        }

        public String getNote() {
            return note;
        }

        public Integer getIdCategoria() {
            return idCategoria;
        }

        public String getID_Servizio() {
            return ID_Servizio;
        }

        public String getCodice_Letto() {
            return codice_Letto;
        }

        public String getTipoServizio() {
            return tipoServizio;
        }

        public List<String> getFileAllegati() {
            return fileAllegati;
        }
    }

    /**
     * Corpo JSON di una nuova segnalazione.
     */
    public static class Segnalazione_Upload_JSON {
        /**
         * The int fields read 0 when left unset, while the Integer, String and object fields read
         * null.
         */
        public int id_tipologia;
        public int id_stato;
        public int id_fonte;
        public String data_creazione;
        public int id_modalita_segnalazione;
        public String geometry;
        public String cod_comune;
        public String codevia;
        public String civico_intervento;
        public Integer id_missione_scheda_eseguito;
        public String id_contratto;
        public String id_cliente;
        public Integer id_condominio;
        public String codice_dispositivo;
        public String note;
        public Classe_Tipologia dati_tipologia;
    }

    public static class Classe_Tipologia {
        /**
         * Unlike the other list holders here, dataNonConformi and dataAbbandono are not
         * initialized and stay null until assigned.
         */
        public Integer id_non_conformita_categoria;
        public List<Classe_Dati_Servizio> dataNonConformi;
        public String dataNonConformiManuale;
        public Integer id_abbandono_categoria;
        public List<Classe_Dati_Servizio> dataAbbandono;
        public Integer id_disservizio_categoria;
        public Integer id_magazzino_anagrafica_manutenzione;
        public String id_servizio;
        public String cod_contenitore;
        public String id_tiposervizio;
    }

    public static class Classe_Dati_Servizio {
        public String id_servizio;
        public String cod_contenitore;
        public String id_tiposervizio;
    }

    public static class Categorie {
        public int id;
        public String descrizione;
    }

    public static class Ticket_Esistenti {
        public int id;
        public String descrizione;
    }

    public static class Anagrafica_Servizio_Dinamica {
        public String titolo;
    }

    public static class Anagrafica_Servizio {
        /**
         * The list starts empty, so servizi is non-null unless it is replaced.
         */
        public List<Classe_Dati_Servizio> servizi = new ArrayList<>();
    }

    public static class Anagrafica_Tipologia {
        /**
         * magazzino is created eagerly, so it can be read without a null check unless it is
         * replaced.
         */
        public Anagrafica_Magazzino magazzino = new Anagrafica_Magazzino();
    }

    public static class Anagrafica_Magazzino {
        /**
         * id starts at -1 instead of the int default 0.
         */
        public int id = -1;
        public String cod_contenitore;
        public String id_tipo;
    }

    /**
     * Blackbox installato su un mezzo.
     */
    public static class Blackbox {
        /**
         * Both fields are private with getters only, so they keep their defaults unless they are
         * filled by reflection.
         */
        private String blackbox;
        private int id_mezzo;

        public String getBlackbox() {
            return blackbox;
        }

        public int getIdMezzo() {
            return id_mezzo;
        }
    }
}
