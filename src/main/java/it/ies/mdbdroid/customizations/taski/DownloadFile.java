/*
 * Describes a downloaded-file record and supplies SQL text that creates and empties the local
 * DownloadFile table.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.Date;

public class DownloadFile {
    private String nome_file;
    public String nome_tabella;
    private String Id_oggetto;
    private Date data_download;
    private int id;


    public static String getSqlCancellation(){
        return "DELETE FROM DownloadFile\n";
    }


    @Override
    public String toString()
    {
        // Shows only the id.
        return "DownloadFile{" +
                "id='" + id + '}';
    }
    public static String getSqlCreation()
    {
        // Includes a descrizione column that has no matching field in the class.
        return "  CREATE TABLE IF NOT EXISTS DownloadFile(\n"
                +"   id                INTEGER  NOT NULL PRIMARY KEY\n"
                +"  ,nome_file         VARCHAR(255)\n"
                +"  ,nome_tabella      VARCHAR(255)\n"
                +"  ,descrizione       VARCHAR(255)\n"
                +"  ,id_oggetto        VARCHAR(255)\n"
                +"  ,data_download     VARCHAR(255)\n"
                + ");";
    }






}
