/*
 * Serializable record with Nome, Cognome, company and active flag, filled empty or from a Cursor
 * row by column position. getFullDisplayName turns the two name fields into a single display
 * string.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public final class Operatori implements Serializable {
    public Integer ID;
    public Integer UserId;
    public String Nome;
    public String Cognome;
    public String Societa;
    public boolean Attivo;
    public String SocietaName;
    public List<String> categorie;

    public Operatori()
    {

    }

    /**
     * Gives "Cognome Nome" when both are non-empty and differ. It gives just one of them when they
     * are equal or the other is null or empty, and "-" when both are. Example: Cognome "X", Nome
     * "" gives "X", and Cognome "X", Nome "Y" gives "X Y".
     */
    public String getFullDisplayName()
    {
        if (this.Nome == null || this.Nome.isEmpty() || this.Cognome == null || this.Cognome.isEmpty()) {

            String toret = this.Cognome;
            if (toret == null || toret.isEmpty()) {
                if (this.Nome == null || this.Nome.isEmpty()) {
                    return "-";
                }
                return this.Nome;
            }
            return toret;
        }

        if (this.Cognome.equals(this.Nome))
            return this.Cognome;

        return String.format("%s %s", this.Cognome, this.Nome);
    }

    public Operatori(Cursor rs)
    {
        this.ID = rs.getInt(0);
        this.UserId = rs.getInt(1);
        this.Nome = rs.getString(2);
        this.Cognome = rs.getString(3);
        this.Societa = rs.getString(4);
        // Column 5 is read as an integer flag, and only exactly 1 counts as active.
        this.Attivo = rs.getInt(5) == 1;
        this.SocietaName = rs.getString(6);
    }
}
