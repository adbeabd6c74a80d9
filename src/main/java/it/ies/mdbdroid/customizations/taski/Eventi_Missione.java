/*
 * Provides only the SQL to create and to empty the EVENTI_MISSIONE table. The constructor holds no
 * state.
 */
package it.ies.mdbdroid.customizations.taski;

public class Eventi_Missione {
	public Eventi_Missione()
	{
		
	}
	
	/**
	 * Mission, operator, event date and device id are required. The event date is stored as text,
	 * and the longitude column is named long.
	 */
	public static String getSqlCreation() {
		return	 "   CREATE TABLE IF NOT EXISTS EVENTI_MISSIONE(\n" +
				 "  id                               INTEGER  NOT NULL PRIMARY KEY\n" +
				 "  ,id_missione                     INTEGER  NOT NULL\n" +
				 "  ,id_operatore                    INTEGER  NOT NULL\n" +
				 "  ,id_mezzo                        INTEGER\n" +
				 "  ,id_missioni_schede              INTEGER \n" +
				 "  ,data_evento                     VARCHAR(255)  NOT NULL\n" +
				 "  ,id_dispositivo                  VARCHAR(255)  NOT NULL\n" +
				 "  ,tipo_evento                     INTEGER\n" +
				 "  ,uploaded                        INTEGER\n" +
				 "  ,lat                             DOUBLE\n" +
				 "  ,long                            DOUBLE\n" +
				 "  ,id_missioni_scheda_eseguito     INTEGER \n" +
				 ");";
	}
	
	/**
	 * Removes every row but keeps the table.
	 */
	public static String getSqlCancellation() {
		return "DELETE FROM EVENTI_MISSIONE\n";
	}

	
}
