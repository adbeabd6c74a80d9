/*
 * Mixes three private fields, reached through the Get_/Set_ accessors and setTipo_Turno, with
 * public fields that callers read and write directly.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Riga dell'elenco missioni: scheda, missione, turno, risorse e avanzamento
 */
public class Missioni_Attivita_Obiettivi {
    private int id_Tabella_Missioni_Schede;
    private int id_Tabella_Missioni;
    private String tipo_Turno;
    /**
     * Both string lists start empty, so they are not null unless replaced.
     */
    public List<String> mezziS = new ArrayList<>();
    public List<String> operatoriS = new ArrayList<>();
    public String nome;
    /**
     * fatte, numero_attivita and percentuale_completamento are Integer and may be null, unlike
     * pianificata and the other int fields, which default to 0.
     */
    public Integer fatte;
    public int pianificata;
    public Integer numero_attivita;
    public String descrizione_categoria;
    public String valori_rapidi;
    public int id_missioni_tipi;
    public int id_ente_rendicontazione;
    public int numero_obiettivi;
    public Integer percentuale_completamento;
    public Date data;

    public int Get_id_Tabella_Missioni_Schede() {
        return id_Tabella_Missioni_Schede;
    }

    public void Set_id_Tabella_Missioni_Schede(int id) {
        this.id_Tabella_Missioni_Schede = id;
    }

    public int Get_id_Tabella_Missioni() {
        return id_Tabella_Missioni;
    }

    public void Set_id_Tabella_Missioni(int id) {
        this.id_Tabella_Missioni = id;
    }

    public String Get_Tipo_Turno() {
        return tipo_Turno;
    }

    public void setTipo_Turno(String tipo_Turno) {
        this.tipo_Turno = tipo_Turno;
    }
}
