/*
 * Serializable account record read from a Cursor row by column position, optionally linked to an
 * Operatori. The Cursor constructor fills NomeOperatore and CognomeOperatore either from extra
 * columns 8 and 9 or from FirstName and LastName. Both display methods then build their string
 * from those two fields alone.
 */
package it.ies.support.models;

import android.database.Cursor;

import java.io.Serializable;

public final class User implements Serializable {

    public Integer ID;
    public String Name;
    public String Password;
    public Integer Enabled;
    public String FirstName;
    public String LastName;
    public String EMAIL;
    public int ID_LDAP_Source;
    public String NomeOperatore;
    public String CognomeOperatore;

    /**
     * Not set by either constructor. CheckBody reads its ID, and when this is null the resulting
     * operator id is null.
     */
    public Operatori operatore;


    public User()
    {

    }

    /**
     * withName says whether the row has columns 8 and 9; when false, only columns 0 to 7 are read.
     */
    public User(Cursor rs, boolean withName)
    {
        this.ID = rs.getInt(0);
        this.Name = rs.getString(1);
        this.Password = rs.getString(2);
        this.Enabled = rs.getInt(3);
        this.FirstName = rs.getString(4);
        this.LastName = rs.getString(5);
        this.EMAIL = rs.getString(6);
        this.ID_LDAP_Source = rs.getInt(7);

        if (withName) {
            this.NomeOperatore = rs.getString(8);
            this.CognomeOperatore = rs.getString(9);
        }
        else
        {
            // Without the extra columns, the account's own first and last names are used as the
            // operator names, so the display methods still have data.
            this.NomeOperatore = this.FirstName;
            this.CognomeOperatore = this.LastName;
        }
    }

    /**
     * Same rules as Operatori.getFullDisplayName on the operator name fields: "-" when both are
     * empty, the non-empty one when one is missing, and one copy when they are equal.
     */
    public String getFullDisplayName()
    {
        if (this.NomeOperatore == null || this.NomeOperatore.isEmpty() || this.CognomeOperatore == null || this.CognomeOperatore.isEmpty()) {

            String toret = this.CognomeOperatore;
            if (toret == null || toret.isEmpty()) {
                if (this.NomeOperatore == null || this.NomeOperatore.isEmpty()) {
                    return "-";
                }
                return this.NomeOperatore;
            }
            return toret;
        }

        if (this.CognomeOperatore.equals(this.NomeOperatore))
            return this.CognomeOperatore;

        return String.format("%s %s", this.CognomeOperatore, this.NomeOperatore);
    }

    public String getDisplayName() {
        if (this.NomeOperatore == null || this.NomeOperatore.isEmpty() || this.CognomeOperatore == null || this.CognomeOperatore.isEmpty()) {

            String toret = this.CognomeOperatore;
            if (toret == null || toret.isEmpty()) {
                if (this.NomeOperatore == null || this.NomeOperatore.isEmpty()) {
                    return "-";
                }
                return this.NomeOperatore;
            }
            return toret;
        }
        // Unlike getFullDisplayName, equal names are not collapsed, so Cognome "X" and Nome "X"
        // give "X X".
        return String.format("%s %s", this.CognomeOperatore, this.NomeOperatore);
    }
}
