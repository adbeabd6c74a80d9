/*
 * Serializable record filled from a Cursor row by column index 0 to 8, with null-safe getters for
 * the two private text fields and for the category description.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;

public final class Mezzo implements Serializable {
    public Integer ID;
    private String Descrizione;
    private String Targa;
    public String tag1;
    public String tag1_hex;
    public String societa;
    public String id_societa;
    public String Categoria;
    public String CategoriaDesc;

    public Mezzo()
    {

    }

    /**
     * The cursor must already sit on a row whose columns follow exactly this order.
     */
    public Mezzo(Cursor rs)
    {
        this.ID = rs.getInt(0);
        this.Descrizione = rs.getString(1);
        this.Targa = rs.getString(2);
        this.tag1 = rs.getString(3);
        this.tag1_hex = rs.getString(4);
        this.societa = rs.getString(5);
        this.id_societa = rs.getString(6);
        this.Categoria = rs.getString(7);
        this.CategoriaDesc = rs.getString(8);
    }

    /**
     * A null value becomes an empty string, and the %s format returns the value unchanged.
     */
    public String getDescrizione() { return String.format("%s", (Descrizione != null ? Descrizione : "")); }

    public String getTarga() { return String.format("%s", (Targa != null ? Targa : "")); }

    /**
     * Unlike the other two getters, a missing category description shows as "--".
     */
    public String getCategoriaDesc() { return String.format("%s", (CategoriaDesc != null ? CategoriaDesc : "--")); }
}
