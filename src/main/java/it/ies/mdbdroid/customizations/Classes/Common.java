/*
 * Static state shared across the app: a list of readings, a list of command sets with the
 * currently selected one, a busy flag, and one Dati_Device instance. Get_Configurazione formats
 * that device's status into a multi-line text report. Because every field is static and mutable,
 * all callers read and change the same objects, and the report reflects whatever status was last
 * assigned to Device. The remaining nested types are plain Serializable records with no behaviour.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Common {
    public static List<Classes.Lettura> elenco_letture = new ArrayList<>();
    public static List<Classes.Set_Comandi> elenco_comandi = new ArrayList<>();
    /**
     * Created eagerly, so Device itself is never null at startup. Its status stays null until
     * something assigns it.
     */
    public static Classes.Dati_Device Device = new Classes.Dati_Device();            //struttura dati contenente le informazioni sullo stato del device (Dati_Device = Object conteneti i dati)
    /**
     * Starts null and stays null until a command set is chosen.
     */
    public static Classes.Set_Comandi comando_selezionato;
    public static boolean PFAL_Occupato = false;

    /**
     * Returns an empty builder when no status has been assigned. Otherwise it appends one labelled
     * line per reading, each ending with the platform line separator. Values go in through %s
     * unchanged, so a field still at its "" default gives a line such as "Provider: ", and a field
     * set to null prints "null". Returning the StringBuilder lets callers append more text before
     * calling toString.
     */
    public static StringBuilder Get_Configurazione() {
        StringBuilder config_completa = new StringBuilder();
        if (Device.status == null)
            return config_completa;
        config_completa.append(String.format("GSM Registration: %s", Device.status.GSM_Registration)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Phone Activity Status: %s", Device.status.Phone_activity_status)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Provider: %s", Device.status.provider)).append(System.getProperty("line.separator"));
        // Three values share this line, separated by " / ", and the line ends with a trailing
        // space before the separator.
        config_completa.append(String.format("GSM Strength: %s / Area Code: %s / Cell ID: %s ", Device.status.GSM_Strength, Device.status.GSM_Area_Code, Device.status.GSM_Cell_ID)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Input: %s", Device.status.input)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Output: %s", Device.status.output)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Analog Input 0: %s", Device.status.Analog_input_0)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Analog Input 1: %s", Device.status.Analog_input_1)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Analog Input 2: %s", Device.status.Analog_input_2)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Analog Input 3: %s", Device.status.Analog_input_3)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Main Power Voltage: %s", Device.status.Main_Power_Voltage)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Internal Battery Voltage: %s", Device.status.Internal_Battery_Voltage)).append(System.getProperty("line.separator"));
        // DATE comes first and UTC_TIME second, joined by a single space, so an empty DATE leaves
        // a leading space before the time.
        config_completa.append(String.format("UTC TIME: %s %s", Device.status.DATE, Device.status.UTC_TIME)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Validità posizione: %s", Device.status.POSITION_VALIDITY)).append(System.getProperty("line.separator"));
        // Value and hemisphere letter are written as two separate fields, because Stato_Device
        // keeps them apart. The same layout applies to longitude on the next line.
        config_completa.append(String.format("Latitudine: %s / direzione %s", Device.status.LAT, Device.status.LAT_DIRECTION)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Longitudine: %s / direzione %s", Device.status.LONG, Device.status.LONG_DIRECTION)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Velocità in nodi: %s", Device.status.SPEED_KNOT)).append(System.getProperty("line.separator"));
        config_completa.append(String.format("Heading: %s", Device.status.HEADING)).append(System.getProperty("line.separator"));
        return config_completa;
    }

    public static class TipoMateriale implements Serializable {
        public String ID_TIPO_MATERIALE;
        public String COLORE;
        public String DESC_MATERIALE;
    }

    public static class tipi_contenitore_detail implements Serializable {
        public String ID_TIPO_CONTENITORE;
        public int CONTROLLO_MAGAZZINO;
    }

    /**
     * The upper-case and lower-case fields, such as DESCRIZIONE and descrizione, are distinct Java
     * fields. Each one is filled and read independently.
     */
    public static class tipi_contenitore implements Serializable {
        public String DESCRIZIONE;
        public String ID_TIPO;
        public int id_categoria;
        public String ID_TIPO_MATERIALE;
        public String id_tipo;
        public String descrizione;
        public String id_tipo_materiale;

    }

    public static class magazzino_categorie_manutenzioni implements Serializable {
        public int id_magazzino_categoria;
        public int id_magazzino_anagrafica_manutenzione;

    }

    public static class Errori_Upload implements Serializable {
        public int id;
        public String desc_errore;
    }
}
