/*
 * Bridges a local SQLite database and the app's configured data classes: it reads each class table
 * into element objects, renders their description and tooltip templates and lookup codes, writes
 * edits and new rows back, and records every change in local sync tables (sync_status,
 * attach_status, sync_json, sync_history). Those sync tables are later read to count pending work
 * and to build the JSON sent for rows and attachments. Element lists are cached per class code and
 * patched after each insert, update or delete. Lookup query results are cached per query text and
 * shared with the elements. The create* methods make the sync tables that the save, insert, delete
 * and count methods rely on.
 */
package it.ies.mdbdroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.api.utils.Translator;
import it.ies.mdbdroid.components.ExifGps;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.support.common.Common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB Handler custom con funzioni custom per gli elementi del db
 */

public class MDBHelper  {

    /**
     * The last argument is inserted as raw SQL text, so callers pass a ready-made literal, as
     * built by Common.GetNULL_str_SQL.
     */
    private final static String SELECT_ONE = "SELECT %s from %s WHERE %s = %s";
    /**
     * The third argument is a complete WHERE expression, here the filter query after it has been
     * translated by Translator.
     */
    private final static String SELECT_IDS = "SELECT %s from %s WHERE %s";
    private final static String QUERY_ALL = "SELECT %s from %s";
    /**
     * The table name is wrapped in double quotes, and the single result column is read back by
     * index 0, not by its alias.
     */
    private final static String COUNT_QUERY = "SELECT Count(*) total FROM \"%s\"";
    private final static String TAG = "MDB_HELPER";
    /**
     * All reads and writes go through currentDB; originalDB is used only by applyPatch, which also
     * closes it.
     */
    private final SQLiteDatabase currentDB;
    private final SQLiteDatabase originalDB;
    /**
     * Keyed by the lookup query text; each entry holds that query's code/description pairs,
     * already sorted. The same map object is handed to every processed element through
     * setLookupTables.
     */
    public HashMap<String,List<LookUpTable>> lookUpTables = new HashMap<>();
    /**
     * Keyed by class code; holds the full, unfiltered element list built on the first
     * getSingleClassList call. Later calls reuse it, and the insert, update and delete paths keep
     * it in step with the table.
     */
    public HashMap<String,List<DBClassElement>> classesElements = new HashMap<>();
    /**
     * Keyed as "<classId>_<filterId>" and holding the ids matched by the latest run of that filter
     * on that class.
     */
    public HashMap<String, List<String>> filterElements = new HashMap<>();

    private final Context ctx;
    private String srid;

    public MDBHelper(SQLiteDatabase db,SQLiteDatabase originalDB,Context ctx) {
        this.currentDB = db;
        this.originalDB = originalDB;
        this.ctx = ctx;
    }

    /**
     * Replaces the whole map, so lookups cached before this call are dropped, and later lookups
     * are added to the map passed in.
     */
    public void setLookUpTables(HashMap<String,List<LookUpTable>> lookUpTables) {
        this.lookUpTables = lookUpTables;
    }

    /**
     * The value is passed to MDBGeoHelper.getDBCoordinates whenever a geometry column is written
     * by saveClassElement or insertClassElement.
     */
    public void setSRID(String srid) {
        this.srid = srid;
    }


    //DECISIONE PUNTI DI PARTENZA

    public List<DBClass> getStartingDBClasses(List<DBClass> classes) {
        // Keeps only the classes flagged as starting classes. For each one it runs a fresh COUNT
        // query, with no caching, stores the count on the DBClass object itself and returns them
        // sorted by description.
        List<DBClass> startCasses = new ArrayList<>();
        String singleCount;
        Cursor c;
        Integer rowCount;
        for (DBClass dbc : classes) {
            if (dbc.getStartingClass()) {
                singleCount = String.format(COUNT_QUERY,dbc.getNomeTabella());
                c = this.currentDB.rawQuery(singleCount,null);
                // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when the
                // table is empty and the count is 0.
                c.moveToFirst();
                rowCount = c.getInt(0);
                c.close();
                dbc.setRowsCount(rowCount);
                startCasses.add(dbc);
            }
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(startCasses, (o1, o2) -> o1.getDescription().compareTo(o2.getDescription()));
        return startCasses;
    }

    // OPERAZIONI SUL CONTENUTO DELLE CLASSI

    /**
     * Recupera la lista degli elementi di una singola classe.
     */
    public List<DBClassElement> getSingleClassList(DBClass dbc, SingleClassUpdateElement sclue,DBClassFilters filter) {
        // A cached class is never re-read from the database here; only the filter is re-applied,
        // because the cache stores the unfiltered list.
        DBClassElement single;
        List<DBClassElement> listFilters = null;

        if (this.classesElements.containsKey(dbc.getCode())) {
            listFilters = applyFilter(this.classesElements.get(dbc.getCode()),filter,dbc);
        }

        // listFilters is null either when the class is not cached yet or when the filter SQL
        // failed. In the second case the table is read again, and applyFilter at the end returns
        // null once more, so callers can receive null.
        if (listFilters != null) return listFilters;

        List<DBClassElement> listElements = new ArrayList<>();

        String query = String.format(QUERY_ALL, dbc.getColumnsCommaList(), dbc.getNomeTabella());
        Cursor cursor = currentDB.rawQuery(query, null);
        long start= System.currentTimeMillis();

        int index = 0;
        while (cursor.moveToNext()) {
            String element_id = cursor.getString(0);

            HashMap<String, Object> map = new HashMap<>();
            for (DBClassColumns dbCols : dbc.getObjectCols()) {
                String value_name = dbCols.getName();
                // A column name missing from the cursor gives "" whatever its declared type (see
                // getCorrectValueFromType).
                Object ttt = DataTypes.getCorrectValueFromType(dbCols.getDataType(), value_name, cursor);
                map.put(value_name, ttt);
            }
            single = new DBClassElement(element_id, dbc.getDescriptionTemplate(), dbc.getTooltipFields(), map, dbc.isGeoRefClass());


            //Setto campi per download doc e note
            single.setNDocField(dbc.getNDocField());
            single.setNNoteField(dbc.getNNoteField());
            // Cambio da value a descrizione e aggiungo informazione su classi legate
            single = processClassElement(dbc,single);

            // Progress is reported at rows 0, 50, 100 and so on, each time before that row is
            // added to the list.
            if (index % 50 == 0 && sclue != null) sclue.updateElement(index);

            listElements.add(single);
            index++;
        }

        long stop = System.currentTimeMillis();
        // The elapsed load time goes to standard output, not to the Android log.
        System.out.println("That took " + (stop - start) + " milliseconds");

        // The cache receives the full list before filtering, so the next call with a different
        // filter still works from every row.
        this.classesElements.put(dbc.getCode(),listElements);

        return applyFilter(listElements,filter,dbc);

    }

    /**
     * Recomputes only the description text; the tooltip and geo location stay as they were.
     */
    DBClassElement setElementDescription(DBClassElement single, DBClass dbc) {
        single.setEvaluatedDescription(computeField(dbc,single, dbc.getDescriptionTemplate()));
        return single;
    }

    private List<DBClassElement> applyFilter(List<DBClassElement> listElements,DBClassFilters filter, DBClass dbc) {
        // With no filter, the caller receives the list object itself; when it came from the cache,
        // any change the caller makes to it also changes the cache.
        if (filter == null) return listElements;

        // For example, class id 3 with filter id 7 gives the key "3_7".
        String class_element_filter = String.format("%s_%s",dbc.getId(),filter.getID());
        List<String> filteredIds = getFilteredIdsFromClass(dbc, filter);

        // "WRONG_SQL" is the sentinel added by getFilteredIdsFromClass when the filter query
        // throws; null tells the caller the filter could not be evaluated.
        if (!filteredIds.isEmpty() && filteredIds.get(0).equals("WRONG_SQL")) return null;

        this.filterElements.put(class_element_filter,filteredIds);

        //FILTRAGGIO DA 24 in poi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Streams are only used from API 24. Both branches keep the original element order.
            // List.contains is a linear scan, so the cost grows with the number of elements times
            // the number of matched ids.
            return listElements.stream().filter(e -> filteredIds.contains(e.getId())) .collect(Collectors.toList());
        } else {
            List<DBClassElement> dbce = new ArrayList<>();
            for (DBClassElement dbClassElement : listElements) {
                if (filteredIds.contains(dbClassElement.getId())) dbce.add(dbClassElement);
            }
            return dbce;
        }
    }

    private List<String> getFilteredIdsFromClass(DBClass dbc,DBClassFilters filter) {
        // Selects only the id column of the class table, using the filter query as the WHERE
        // clause after Translator has converted it to SQLite syntax. Any exception, from the
        // translation or from the query, is reported silently to ACRA and adds "WRONG_SQL" to the
        // list.
        List<String> filterIdsList = new ArrayList<>();
        String query;
        try {
            query = String.format(SELECT_IDS,dbc.getIdColsName().getName(),dbc.getNomeTabella(), Translator.getSqlLiteQuery(filter.getQuery()));
            Cursor cursor = currentDB.rawQuery(query, null);
            while (cursor.moveToNext()) {
                filterIdsList.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            filterIdsList.add("WRONG_SQL");
        }

        return filterIdsList;

    }

    //MAPPING DEI VALORI IN BASE A DIZIONARIO

    /**
     * Processa l'elemento in modo da associare le variabili di colonna alla stringa corretta per il valore (di default non lo formatta).
     * Crea il valore iniziale
     * Processa e setta il dizionario
     */
    public DBClassElement processCorrectValueInfo(DBClassElement dbce,DBClass dbc) {
        // For every key in the element's raw values, builds two parallel maps: the display value
        // (decoded through the column's lookup query, if it has one) and the init value (first
        // cell of the column's init query). It also fills null raw values with the column default.
        // The raw map is changed in place through entry.setValue while it is being iterated.
        HashMap<String,Object> corrent_value = new HashMap<>();
        HashMap<String,Object> init_value = new HashMap<>();

        for (Map.Entry<String, Object> entry : dbce.getColumnsValue().entrySet()) {
            String keyname = entry.getKey();
            String initvalue = computeInitValue(dbc,keyname);
            //Codifica valore initfield
            String newvalue = computeColField(dbc,dbce,keyname);
            corrent_value.put(keyname,newvalue);
            init_value.put(keyname,initvalue);
            String defaultValue = dbc.GetCols(keyname).getDefaultValue();

            // Defaults that are empty or begin with "<" (such as the "<INC>" pattern handled in
            // Get_New_ID) are not copied. The processed value for this key was already computed
            // from the original null, so it does not reflect the default until the element is
            // processed again.
            if (!defaultValue.isEmpty() && !defaultValue.startsWith("<") && entry.getValue() == null) {
                entry.setValue(defaultValue);
            }
        }

        dbce.setColumnsProcessedValue(corrent_value);
        dbce.setColumnsInitValue(init_value);

        // The element receives a reference to the shared lookup cache, not a snapshot of it.
        dbce.setLookupTables(this.lookUpTables);

        return dbce;
    }

    /**
     * Variant of processCorrectValueInfo without lookup decoding and without default filling: each
     * display value is the raw value rendered for its type, and a key with no matching column
     * becomes "".
     */
    public DBClassElement processCorrectValueInfoConsulta(DBClassElement dbce,DBClass dbc) {
        HashMap<String,Object> corrent_value = new HashMap<>();
        HashMap<String,Object> init_value = new HashMap<>();

        for (Map.Entry<String, Object> entry : dbce.getColumnsValue().entrySet()) {
            String keyname = entry.getKey();
            String initvalue = computeInitValue(dbc,keyname);
            //Codifica valore initfield
            DBClassColumns cc = dbc.GetCols(keyname);
            String newvalue;
            if (cc != null) newvalue = dbce.getValue(cc.getName(), DataTypes.getTypeFromInt(cc.getDataType()));
            else newvalue = "";

            corrent_value.put(keyname,newvalue);
            init_value.put(keyname,initvalue);
        }

        dbce.setColumnsProcessedValue(corrent_value);
        dbce.setColumnsInitValue(init_value);

        dbce.setLookupTables(this.lookUpTables);

        return dbce;
    }

    /**
     * Recup il valore iniziale da mettere nelle variabili del tipo <>
     */
    private String computeInitValue(DBClass dbc, String keycolumn) {

        // Runs the column's init query exactly as stored, with no Translator step, unlike the
        // overload below. It returns the first cell of the first row, or "" when the column is
        // unknown, there is no query, no row is returned or the SQL throws.
        DBClassColumns cc = dbc.GetCols(keycolumn);
        if (cc == null) return "";
        String query = cc.getInitValueQuery();

        if (query != null && !query.isEmpty()) {
            try {

                Cursor cursor = currentDB.rawQuery(query, null);
                if (cursor.moveToFirst())
                    return  cursor.getString(0);
                cursor.close();
            } catch (Exception e) {
                Log.d(TAG,"WRONG_INIT_QUERY");
            }
        }
        return "";

    }
    /**
     * Recupera il valore iniziale per un campo
     */
    private String computeInitValue(DBClassColumns cc) {

        // Takes the column directly and passes its init query through Translator.getSqlLiteQuery
        // before running it; reached from outside through getInitValue.
        String query = cc.getInitValueQuery();

        if (query != null && !query.isEmpty()) {
            try {
                query = Translator.getSqlLiteQuery(query);
                Cursor cursor = currentDB.rawQuery(query, null);
                if (cursor.moveToFirst())
                    return  cursor.getString(0);
                cursor.close();
            } catch (Exception e) {
                Log.d(TAG,"WRONG_INIT_QUERY");
            }
        }
        return "";
    }


    //MAPPING DEI VALORI IN BASE A TEMPLATE DESCRIZIONE E TOOLTIP

    /**
     * Processa l'elemento cambiando da value a descrizione e aggiungendo info su localizzazione
     */
    private DBClassElement processClassElement(DBClass dbc,DBClassElement dbce) {
        // Both texts come from computeField, so column placeholders are replaced with their
        // lookup-decoded values and "[+...]:" blocks are removed.
        String description = computeField(dbc,dbce, dbc.getDescriptionTemplate());
        String tooltip = computeField(dbc,dbce, dbc.getTooltipFields());
        dbce.setEvaluatedDescription(description); dbce.setEvaluatedSubDescription(tooltip);

        //Localizzazione elemento
        DBClassColumns cc = getGeoRefCamp(dbc.getObjectCols());
        if (cc != null) {
            // Only the first geometry column is used. A value containing "POINT" is converted with
            // the class's geo reference; any other value, including "", clears the location.
            String ggg = dbce.getValue(cc.getName(), DataTypes.getTypeFromInt(cc.getDataType()));
            if (ggg.contains("POINT")) {
                dbce.setGeoLocation(MDBGeoHelper.getGooglCoordinates(ggg, dbc.getGeoRef()));
            } else {
                dbce.setGeoLocation(null);
                Log.d(TAG,"BANG");
            }
        }

        return dbce;
    }

    /**
     * Returns the first column whose data type is 8, or null when the class has none, in which
     * case processClassElement leaves the location untouched.
     */
    private DBClassColumns getGeoRefCamp(List<DBClassColumns> ll) {
        for (DBClassColumns ccc : ll) {
            // 8 = colonna geometrica
            if (ccc.getDataType() == 8) return ccc;
        }
        return null;
    }

    /**
     * Processa la colonna di una classe associando il value della colonna elemento a quello dato dal dizionario
     */
    private String computeColField(DBClass dbc,DBClassElement dbce, String field) {
        // Returns "" for a key that is not a column of the class. Otherwise it returns the raw
        // value rendered as text, replaced by its lookup description when the column defines a
        // lookup query.
        DBClassColumns cc = dbc.GetCols(field);
        if (cc == null) return "";
        String field_value = dbce.getValue(cc.getName() , DataTypes.getTypeFromInt(cc.getDataType()));

        if (!cc.getDefaultValueQuery().isEmpty()) {
            field_value = computeQueryField(cc,field_value);
        }
        return field_value;
    }

    /**
     * Sostituisce nel template i campi [NOME_COLONNA] con i valori dell'elemento
     * e rimuove i blocchi del tipo [+...]:
     * */
    public String computeField(DBClass dbc,DBClassElement dbce, String field) {
        // Only names made of letters, underscores, hyphens and dollar signs match, so "[COL1]" and
        // "[+x]" are left as they are. For example, "[NOME] - [+extra]:" with NOME = "Roma"
        // becomes "Roma - [+extra]:" here, and then "Roma - " after extractStringBetweenBrackets.
        String ggg = field;
        Pattern pattern = Pattern.compile("\\[([a-zA-Z_\\-$]+)\\]", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(ggg);

        while (matcher.find()) {
            String replace = matcher.group(0);
            String field_name = matcher.group(1);
            DBClassColumns cc = dbc.GetCols(field_name);

            if (cc != null) {
                String field_value = dbce.getValue(cc.getName(), DataTypes.getTypeFromInt(cc.getDataType()));
                if (!cc.getDefaultValueQuery().isEmpty()) {
                    field_value = computeQueryField(cc, field_value);
                }
                // The matcher scans the original template, while String.replace swaps every
                // occurrence in the working copy. A placeholder repeated in the template is
                // therefore fully replaced at its first match, and its later matches find nothing
                // left to change.
                if (replace != null) ggg = ggg.replace(replace, field_value);
            } else {

                // An unknown column keeps its bracketed placeholder in the output text.
                Log.d(TAG,"MISSING COLUMN "+field_name);
            }
        }
        return extractStringBetweenBrackets(ggg);
    }

    public static String extractStringBetweenBrackets(String input) {

        // Removes every block from "[+" up to and including the next "]:". For example,
        // "a[+x]:b[+y]:c" becomes "abc". Blocks do not nest: "[+a[+b]:c]:" leaves "c]:". If an
        // opening "[+" has no closing "]:", the loop stops and the rest of the text is kept.
        String openBracket = "[+"; String closeBracket = "]:";

        int startIndex = input.indexOf(openBracket);
        while (startIndex >= 0) {
            // The search for the close starts just after the two characters of "[+", so the opener
            // itself is never mistaken for the close.
            int endIndex = input.indexOf(closeBracket, startIndex + 2);
            if (endIndex >= 0) {
                input = input.substring(0, startIndex) + input.substring(endIndex + 2);
                startIndex = input.indexOf(openBracket);
            } else {
                break;
            }
        }

        return input;

    }


    /**
     * Processa nella variabile di colonna il valore secondo un lookup da database
     */
    private String computeQueryField(DBClassColumns cc, String field_value) {
        // The lookup list is loaded once per query text and cached even when it is empty, for
        // example after a failed query. Because the key is the query alone, two columns with the
        // same query share whatever ordering was applied on the first load.
        String lookupQuery = cc.getDefaultValueQuery();
        String lookupOrder = cc.getDefaultValueQueryOrder();
        if (!this.lookUpTables.containsKey(lookupQuery)) {
            List<LookUpTable> descr = getLookUpQuery(lookupQuery, lookupOrder);
            this.lookUpTables.put(lookupQuery,descr);
        }

        try {
            List<LookUpTable> dd = this.lookUpTables.get(lookupQuery);
            // An empty or null value never matches a lookup row and gives "", as does a value with
            // no matching code.
            if (field_value == null || field_value.isEmpty() || dd == null) return "";

            for (LookUpTable lookUpTable : dd) {
                // Matching is exact: a code matches only when it equals the value, and the first
                // match in sort order wins.
                if (field_value.equals(lookUpTable.getCodice()))
                    return lookUpTable.getDescrizione();
            }
        } catch (Exception e) {
            Log.d(TAG,"QUERY_FIELD_ERROR "+e.getMessage());
        }


        return "";
    }

    private List<LookUpTable> getLookUpQuery(String query, String order) {
        // Each row supplies the code from column 0 and the description from column 1. On SQL
        // failure the rows read so far are kept and still sorted.
        List<LookUpTable> descrizioni = new ArrayList<>();
        try {
            Cursor cursor = currentDB.rawQuery(query, null);
            while (cursor.moveToNext()) {
                String codice = cursor.getString(0);
                String val = cursor.getString(1);
                LookUpTable lk = new LookUpTable(codice,val);
                descrizioni.add(lk);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d(TAG,"WRONG_QUERY");
        }

        // The sort key is the description unless the order starts with "CODICE", which switches it
        // to the code. An order ending in "DESC" reverses the comparison. For example, "CODICE
        // DESC" gives codes in descending order, and a null order gives descriptions in ascending
        // order. The comparison is a string comparison, so "10" sorts before "9".
        Collections.sort(descrizioni, (o1, o2) -> {

            String desc1 = o1.getDescription();
            String desc2 = o2.getDescription();

            // With these nested ifs, the first else belongs to the DESC test and the final else
            // belongs to the null check.
            if( order != null) if (order.startsWith("CODICE")) {
                desc1 = o1.getCodice(); desc2 = o2.getCodice();
            }

            if( order != null) if (order.endsWith("DESC")) {
                return desc2.compareTo(desc1);
            } else return desc1.compareTo(desc2);

            else return desc1.compareTo(desc2);

        });

        return descrizioni;
    }


    // TODO: OPERAZIONI SULLE CLASSI

    public boolean deleteClassElement(DBClassElement element, DBClass dbc) {
        // The delete uses a bound parameter for the id. A sync_status row flagged as deleted is
        // written whether or not a row was removed, but the cached list is only changed when the
        // delete hit a row.
        String elementId;
        DBClassColumns cc = dbc.getIdColsName();
        elementId = element.getValue(cc.getName(), DataTypes.getTypeFromInt(cc.getDataType()));

        int rowsDeleted = this.currentDB.delete(dbc.getNomeTabella(),String.format("%s = ?",cc.getName()), new String[]{elementId});
        // If sync_status already has a row for this id and class, only its deleted flag is set to
        // true, so its is_new value is preserved.
        updateSyncTable(elementId, cc.getName(), dbc.getCode(), dbc.getNomeTabella(), false, null, null, true,dbc.getDescription());
        if (rowsDeleted > 0) removeElementInHasTable(element,dbc);
        return rowsDeleted > 0;
    }

    /**
     * Funzione per salvare un elemento modificato/creato
     */
    public boolean saveClassElement(DBClassElement sdce, DBClass dbc) {
        // Writes every raw value into ContentValues according to the column's data type, updates
        // the row whose id matches, then records the change and its attachments in the sync
        // tables.
        String elementId;
        DBClassColumns cc = dbc.getIdColsName();
        //Columns
        ContentValues cv = new ContentValues();

        for (Map.Entry<String, Object> entry : sdce.getColumnsValue().entrySet()) {
            String keyname = entry.getKey();
            Object value = entry.getValue();

            int type = dbc.GetCols(keyname).getDataType();

            switch (type) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // These types are stored as text with a direct String cast of the value.
                    cv.put(keyname,(String)value); break;
                case 1:
                    // Integer columns are written only when the text parses as an int; otherwise
                    // the column is left out of the update and keeps its stored value.
                    if (value != null && Common.tryParseInt(value.toString())) cv.put(keyname,Integer.parseInt(value.toString()));
                    break;
                case 2:
                    if (!value.toString().isEmpty())
                        cv.put(keyname,Float.parseFloat(value.toString().replace(",","."))); break;
                case 9:
                    // Only the exact text "TRUE" becomes true; "true", "1" or any other text is
                    // stored as false.
                    if (value instanceof String) cv.put(keyname,value.equals("TRUE"));
                    else cv.put(keyname,(Boolean)value); break;
                case 8:
                    Location currL = sdce.getGeoLocation();
                    if (currL != null) {
                        // The geometry column is built from the element's Location and the srid
                        // set by setSRID; without a location, the column is left out of the
                        // update.
                        cv.put(keyname,MDBGeoHelper.getDBCoordinates(currL,srid));
                    }
                    break;
            }
        }

        elementId = sdce.getValue(cc.getName(),DataTypes.getTypeFromInt(cc.getDataType()));
        // The sync row and its attachments are recorded even when the update matched no row.
        int rowsUpdates = this.currentDB.update(dbc.getNomeTabella(),cv,String.format("%s = ?",cc.getName()), new String[]{elementId});
        //gestisce allegati e dati
        updateSyncTable(elementId,cc.getName(),dbc.getCode(),dbc.getNomeTabella(),false,sdce.getAttachments(), null,false,dbc.getDescription());

        // The row is read back from the table so the cached element gets freshly computed
        // description, tooltip and location.
        if (rowsUpdates > 0) updateElementInHasTable(elementId,dbc);
        return rowsUpdates > 0;
    }

    /**
     * Funzione per generare un nuovo id
     */
    public String Get_New_ID(DBClass dbc) {
        // Builds the next id as prefix plus counter. The prefix is the id column's default with
        // "<INC>" removed. The counter is the current max id with the prefix stripped, plus 1,
        // left-padded with zeros to the old width. For example, default "SEG<INC>" and max
        // "SEG007" give count "007" and fii "8", formatted with "%02d%s" as "008", so the result
        // is "SEG008". From "SEG099" the result is "SEG100".
        String base_incremental_code = dbc.getIdColsName().getDefaultValue();
        base_incremental_code = base_incremental_code.replace("<INC>","");
        String query = String.format("SELECT max(%s) FROM %s ",dbc.getIdColsName().getName(),dbc.getNomeTabella());
        Cursor cur = this.currentDB.rawQuery(query,null);

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            String count;
            // An empty table makes max() return a single NULL row, so the counter starts from "0"
            // and the first id is the prefix followed by "1".
            if (cur.getString(0) != null) count = cur.getString(0).replace(base_incremental_code,"");
            else count = "0";

            // What remains after removing the prefix must be a plain integer; otherwise parseInt
            // throws NumberFormatException out of this method.
            String fii = String.valueOf(Integer.parseInt(count) + 1);
            cur.close();

            if (fii.length() >= count.length()) {
                return base_incremental_code+fii;
            } else {

                return base_incremental_code + String.format("%0" + (count.length() - fii.length()) + "d%s", 0, fii);
            }
        }
        cur.close();
        return base_incremental_code+"001";
    }

    /**
     * Funzione per inserire un nuovo elemento nella classe
     */
    public boolean insertClassElement(DBClassElement sdce, DBClass dbc) {
        String old_element_id, new_element_id;
        DBClassColumns cc = dbc.getIdColsName();
        //Columns
        ContentValues cv = new ContentValues();
        //Determino possibile nuovo indice
        new_element_id = Get_New_ID(dbc);
        //Verifico se esiste
        String query = String.format("SELECT * FROM sync_status WHERE new_id = %s", Common.GetNULL_str_SQL(new_element_id));
        // Looks for an earlier insert that already reserved this candidate id as its new_id. If
        // one exists, its element_id (column 0) is the row to update instead of inserting a
        // duplicate.
        Cursor c = this.currentDB.rawQuery(query,null);
        boolean hasId = c.moveToFirst();
        //Ricava eventualmente vecchio id
        if (hasId) old_element_id = c.getString(0);
        else old_element_id = null;
        c.close();

        for (Map.Entry<String, Object> entry : sdce.getColumnsValue().entrySet()) {
            String keyname = entry.getKey();
            Object value = entry.getValue();

            DBClassColumns clc = dbc.GetCols(keyname);

            // Null values are skipped, and so is the id column when an existing row is being
            // updated. Geometry columns (type 8) are always processed because their value comes
            // from the element's Location, not from the map.
            if (((keyname.equals(cc.getName()) && hasId) || value == null) && clc.getDataType() != 8) continue;
            int type = clc.getDataType();

            switch (type) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    cv.put(keyname,(String)value); break;
                case 1:
                    if (value != null && Common.tryParseInt(value.toString())) cv.put(keyname,Integer.parseInt(value.toString()));
                    break;
                case 2:
                    if (value != null && !value.toString().isEmpty()) {
                        String floatVal = value.toString().replace(",", ".");
                        // Unlike saveClassElement, text that does not parse as a float is skipped
                        // instead of throwing.
                        if (Common.tryParseFloat(floatVal)) {
                            cv.put(keyname, Float.parseFloat(floatVal));
                        }
                    }
                    break;
                case 9:
                    if (value instanceof String) cv.put(keyname,value.equals("TRUE"));
                    else cv.put(keyname,(Boolean)value); break;
                case 8:
                    Location currL = sdce.getGeoLocation();

                    if (currL != null) {
                        String lol = MDBGeoHelper.getDBCoordinates(currL,srid);
                        cv.put(keyname,lol);

                    }
                    break;
            }
        }

        try {

            int rowsUpdates;
            if (hasId) {
                // The update targets the earlier element_id, while the sync row records the
                // candidate id as new_id.
                rowsUpdates = this.currentDB.update(dbc.getNomeTabella(), cv, String.format("%s = ?", cc.getName()), new String[]{old_element_id});
                updateSyncTable(old_element_id, cc.getName(), dbc.getCode(), dbc.getNomeTabella(), true, sdce.getAttachments(), new_element_id, false, dbc.getDescription());
                if (rowsUpdates > 0) updateElementInHasTable(old_element_id, dbc);
            }
            else {
                cv.put(dbc.getIdColsName().getName(),new_element_id);
                // insertOrThrow returns the new rowid, which is cast to int; a failed insert
                // throws and ends up in the catch block, which returns false.
                rowsUpdates = (int) this.currentDB.insertOrThrow(dbc.getNomeTabella(),null,cv);
                updateSyncTable(new_element_id, cc.getName(), dbc.getCode(), dbc.getNomeTabella(), true, sdce.getAttachments(), new_element_id, false, dbc.getDescription());
                if (rowsUpdates > 0) updateElementInHasTable(new_element_id, dbc);
            }



            // true is returned even when the update branch matched no row.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
            return false;
        }

    }

    private void removeElementInHasTable(DBClassElement sdce, DBClass dbc) {
        // The loop does not stop at the first match, so the last element with the same id is the
        // one removed, and only that single entry goes. Nothing happens when the class has not
        // been cached yet.
        if (this.classesElements.containsKey(dbc.getCode())) {
            List<DBClassElement> classelem = this.classesElements.get(dbc.getCode());
            int element_index = -1;
            for (int i = 0; i < classelem.size();i++)
                if (classelem.get(i).getId().equals(sdce.getId())) element_index = i;

            if (element_index >= 0) classelem.remove(element_index);
        }
    }
    private void updateElementInHasTable(String element_id, DBClass dbc) {
        // Re-reads one row by id and rebuilds its element exactly as getSingleClassList does. It
        // then replaces the first cached element with the same id, or appends it when none
        // matches. When the class is not cached, the row is read but not stored anywhere.
        List<DBClassElement> classelem = null;
        if (this.classesElements.containsKey(dbc.getCode())) classelem = this.classesElements.get(dbc.getCode());

        String selectQuery;
        selectQuery = String.format(SELECT_ONE, dbc.getColumnsCommaList(), dbc.getNomeTabella(), dbc.getIdColsName().getName(), Common.GetNULL_str_SQL(element_id));
        Cursor cursor = currentDB.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            DBClassElement single;
            String element_id_field = cursor.getString(0);

            HashMap<String, Object> map = new HashMap<>();
            for (DBClassColumns dbCols : dbc.getObjectCols()) {
                String value_name = dbCols.getName();
                Object ttt = DataTypes.getCorrectValueFromType(dbCols.getDataType(), value_name, cursor);
                map.put(value_name, ttt);
            }
            single = new DBClassElement(element_id_field, dbc.getDescriptionTemplate(), dbc.getTooltipFields(), map, dbc.isGeoRefClass());

            //Setto campi per download doc e note
            single.setNDocField(dbc.getNDocField());
            single.setNNoteField(dbc.getNNoteField());
            // Cambio da value a descrizione e aggiungo informazione su classi legate
            single = processClassElement(dbc,single);

            if (classelem != null) {
                int index_elem = -1;
                for (int i = 0; i < classelem.size(); i++) {
                    if (classelem.get(i).getId().equals(single.getId())) index_elem = i;
                    if (index_elem >= 0) break;
                }

                if (index_elem < 0) classelem.add(single);
                else {
                    classelem.set(index_elem,single);
                }
            }
        }


        if (classelem != null) this.classesElements.put(dbc.getCode(),classelem);
    }

    // TODO: AGGIORNAMENTO TABELLE SINCRONIZZAZIONE

    /**
     * Crea la tabella di sincronizzazione dello status del database (per distinguere upload e download)
     */
    public boolean createStatusTables() {
        try {
            // IF NOT EXISTS makes repeated calls harmless. getSyncObjects and insertClassElement
            // read this table by position, so the column order is fixed: element_id 0, tablename
            // 1, id_ref_name 2, id_ref_value 3, class_name 4, is_new 5, new_id 6, deleted 7,
            // sqltime 8, description 9.
            this.currentDB.execSQL("create table " + "IF NOT EXISTS sync_status (element_id varchar(100), tablename varchar(100), id_ref_name varchar(100), id_ref_value varchar(100), class_name varchar(100), is_new bool, new_id varchar(100), deleted bool, sqltime DATETIME DEFAULT CURRENT_TIMESTAMP, description varchar(100), custom_body text)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean createHistoryJsonTables() {

        // A read-only database gets false without any attempt to run the statement.
        if (this.currentDB.isReadOnly()) return false;

        try {
            this.currentDB.execSQL("create table " + "IF NOT EXISTS sync_json (element_id integer, sqltime DATETIME DEFAULT CURRENT_TIMESTAMP, methods varchar(100), uri varchar(100), body TEXT)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean createHistoryTables() {

        if (this.currentDB.isReadOnly()) return false;

        try {
            // getLatestSync reads sqltime as column 3, and getLatestSyncResult reads description
            // as column 2.
            this.currentDB.execSQL("create table " + "IF NOT EXISTS sync_history (element_id integer, action_info varchar(100), description varchar(100), sqltime DATETIME DEFAULT CURRENT_TIMESTAMP)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Crea la tabella di sincronizzazione per consentire l'upload degli allegati
     */
    public boolean createAttachmentTables() {
        try {
            // getAttacmentsObject reads this table by position: is_full is column 10, lat 12 and
            // lng 13.
            this.currentDB.execSQL("create table " + "IF NOT EXISTS attach_status (element_id varchar(100), tablename varchar(100), id_ref_name varchar(100), class_name varchar(100), file_name varchar(100), file_info varchar(5000), attach_type varchar(100), attach_type_id integer, note varchar(5000), categories varchar(5000), is_full bool, sqltime DATETIME DEFAULT CURRENT_TIMESTAMP, lat REAL, lng REAL)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Aggiunge un valore alla tabella di sincronizzazione
     */
    private boolean updateSyncTable(String element_id, String id_ref_name, String class_name,String tablename, boolean is_new, List<Attachment> attachs, String new_id, boolean deleted,String description) {
        // Writes one sync_status row per element and class. id_ref_value repeats element_id. Each
        // attachment is then passed to insertAttach; non-full attachments get null type id,
        // categories and note, which insertAttach turns into defaults.
        ContentValues cv = new ContentValues();
        cv.put("element_id", element_id);
        cv.put("tablename", tablename);
        cv.put("id_ref_name", id_ref_name);
        cv.put("id_ref_value", element_id);
        cv.put("class_name",class_name);
        cv.put("is_new", is_new);
        cv.put("new_id", new_id);
        cv.put("deleted", deleted);
        cv.put("description", description);

        try {
            String query = String.format("SELECT * FROM sync_status WHERE element_id = %s AND class_name = %s",Common.GetNULL_str_SQL(element_id), Common.GetNULL_str_SQL(class_name));
            Cursor c = this.currentDB.rawQuery(query,null);
            boolean hasId = c.moveToFirst();
            c.close();
            // An existing row is never overwritten; only a delete flips its flag. An element
            // inserted and later edited therefore stays marked as new.
            if (!hasId) this.currentDB.insertOrThrow("sync_status",null,cv);
            else if (deleted) {
                ContentValues dv = new ContentValues();
                dv.put("deleted", true);
                this.currentDB.update("sync_status", dv, "element_id = ? AND class_name = ?", new String[]{element_id, class_name});
            }

            if (attachs != null) {
                for (Attachment attachment : attachs) {
                    if (attachment.isFull())
                        insertAttach(element_id,id_ref_name, class_name, tablename, attachment.getFileName(),attachment.getDataInfo(),attachment.getAttachType(),attachment.getAttachTypeId(),attachment.getCategories(),attachment.getNote(),attachment.getFullPath(),attachment.getLocation());
                    else
                        insertAttach(element_id,id_ref_name, class_name,tablename, attachment.getFileName(),attachment.getDataInfo(),attachment.getAttachType(),null,null,null,attachment.getFullPath(),attachment.getLocation());
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
            return false;
        }
    }

    /**
     * sqltime is filled by its column default and element_id stays NULL. Insert failures are
     * thrown to the caller as SQLException.
     */
    public void putJsonSyncInfo(String methods, String uri, String body) {
        ContentValues cv = new ContentValues();
        cv.put("methods", methods);
        cv.put("uri", uri);
        cv.put("body", body);
        this.currentDB.insertOrThrow("sync_json",null,cv);
    }

    /**
     * Aggiunge un allegato alla tabella di sync allegati
     */
    private boolean insertAttach(String element_id,String id_ref_name, String class_name,String tablename, String file_name, byte[] file_info, String attach_type, Integer attach_type_id,  List<Integer> categories, String note, String path,Location location) {
        // The file_info column receives the path string. A null location is stored as 0.0/0.0,
        // which getAttachObjectJson later treats as having no GPS data.
        ContentValues cv = new ContentValues();
        cv.put("element_id", element_id);
        cv.put("tablename", tablename);
        cv.put("id_ref_name", id_ref_name);
        cv.put("class_name", class_name);

        cv.put("file_name",file_name);
        //path
        cv.put("file_info",path);

        cv.put("attach_type",attach_type);
        if (location != null) {
            cv.put("lat", location.getLatitude());
            cv.put("lng", location.getLongitude());
        } else {
            cv.put("lat", 0.0);
            cv.put("lng", 0.0);
        }

        if (attach_type_id != null) {
            cv.put("attach_type_id", attach_type_id);
            cv.put("note", note);

            StringBuilder builder = new StringBuilder();
            // Categories are joined with a trailing separator; for example, [1, 5] becomes "1;5;".
            for (Integer category : categories) builder.append(category).append(";");
            cv.put("categories", builder.toString());

            cv.put("is_full", true);
        } else {
            cv.put("attach_type_id", 0);
            cv.put("note", "");
            cv.put("categories","");
            cv.put("is_full", false);
        }

        try {
            // Duplicates are checked by file name alone, across all elements and classes. If a row
            // already exists, it keeps its stored values and no new row is added.
            String query = String.format("SELECT * FROM attach_status WHERE file_name = %s",Common.GetNULL_str_SQL(file_name));
            Cursor c = this.currentDB.rawQuery(query,null);
            boolean hasId = c.moveToFirst();
            if (!hasId) this.currentDB.insertOrThrow("attach_status",null,cv);
            c.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
            return false;
        }

    }

    /**
     * Recupera il numero di oggetti da sincronizzare
     */
    public Integer getObjectToSync() {

        // Returns the sync_status count and falls back to the attach_status count only when there
        // are no pending rows; the two are never added together. For example, 3 rows and 5
        // attachments give 3, while 0 rows and 5 attachments give 5.
        Integer count;

        String singleCount = String.format(COUNT_QUERY, "sync_status");
        Cursor c = this.currentDB.rawQuery(singleCount, null);
        c.moveToFirst();
        count = c.getInt(0);
        c.close();

        if (count == 0) {
            singleCount = String.format(COUNT_QUERY, "attach_status");
            c = this.currentDB.rawQuery(singleCount, null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        return count;
    }

    public Integer getAttachToSync() {
        String singleCount;
        Cursor c;
        Integer count;

        // Counts every attach_status row, whether or not its file still exists.
        singleCount = String.format(COUNT_QUERY,"attach_status");
        c = this.currentDB.rawQuery(singleCount,null);
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        return count;
    }

    public Integer getSegnToSync() {
        String singleCount;
        Cursor c;
        Integer count;

        // Counts every sync_status row, including rows flagged as deleted.
        singleCount = String.format(COUNT_QUERY,"sync_status");
        c = this.currentDB.rawQuery(singleCount,null);
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        return count;

    }
    /**
     * Recupera i dettagli su cosa è necessario sincronizzare
     */
    public String getSyncDetail() {

        // getAttacmentsObject copies each full attachment into the Downloads folder as a side
        // effect, and it skips non-full files that are missing or empty, so those are not counted
        // here.
        List<SyncObject> so = getSyncObjects();
        List<AttachObject> ao = getAttacmentsObject();
        StringBuilder builder = new StringBuilder();

        builder.append("<ul>");

        HashMap<String,Integer> count = new HashMap<>();
        HashMap<String,Integer> attachcount = new HashMap<>();

        Integer val;
        for (SyncObject s  : so) {
            if (count.containsKey(s.getDescription())) val = count.get(s.getDescription());
            else val = 0;
            count.put(s.getDescription(),val+1);

            int i = 0;
            for (AttachObject a: ao) {
                // Attachments are matched by class name, not by element, so every description of a
                // class shows that class's total attachment count. For example, 2 rows and 3
                // attachments of one class give "2 elementi con 3 allegati". When two classes
                // share a description, the count of the last row processed wins.
                if (a.getClassName().equals(s.getClassName())) i++;
            }

            attachcount.put(s.getDescription(),i);
        }



        // HashMap iteration order is unspecified, so the order of the list items is not fixed.
        for (String key : count.keySet()) {
            Integer ele = count.get(key);
            Integer atc = 0;
            if (attachcount.containsKey(key)) atc = attachcount.get(key);
            String val_builder = String.format("<li><b>%s</b>: %d elementi con %d allegati</li>", key, ele, atc);
            builder.append(val_builder);
        }

        if (so.isEmpty()) {
            builder.append("<li>Non ci sono elementi da sincronizzare</li>");
        }

        // The Date is rendered with %s, which yields its toString() form or "null" when no sync
        // has been recorded.
        builder.append("</ul>=====<br/><br/>")
                .append(String.format("<b>Ultima sincronizzazione</b>: %s", this.getLatestSync()));

        return builder.toString();
    }


    //TODO GETTER DEI VALORI A DB

    public List<Eventi_Missioni_Detail> getEventi() {
        // Returns an empty list when EVENTI_MISSIONE is missing. Otherwise it first adds the
        // id_missioni_scheda_eseguito column if it is absent, then reads every row by position in
        // id order.
        List<Eventi_Missioni_Detail> eventi_missioni_list = new ArrayList<>();
        List<String> tabelleevento = new ArrayList<>();
        tabelleevento.add("EVENTI_MISSIONE");

        if (!verificaTabelle(tabelleevento)) return eventi_missioni_list;

        String tab = "EVENTI_MISSIONE"; String colu = "id_missioni_scheda_eseguito";
        if (!Common.isColumnExists(tab,colu,this.currentDB)) this.currentDB.execSQL("ALTER TABLE EVENTI_MISSIONE add id_missioni_scheda_eseguito INTEGER");

        String query = "Select id_missione, id_operatore,id_mezzo, data_evento, tipo_evento, lat, long, id, id_missioni_schede, id_dispositivo, id_missioni_scheda_eseguito from EVENTI_MISSIONE order by id";
        Cursor cursor = currentDB.rawQuery(query,null);

        while (cursor.moveToNext()) {
            Eventi_Missioni_Detail eio = new Eventi_Missioni_Detail();
            eio.id_missione = cursor.getInt(0);

            eio.id_operatori.add(cursor.getInt(1));
            eio.id_mezzi.add(cursor.getInt(2));

            eio.data_evento = cursor.getString(3);
            eio.id_tipo_evento = cursor.getInt(4);
            eio.id_tipo_origine = 1;
            // Coordinates are set only when both values are non-zero, and the two optional ids
            // only when they are non-zero; in all other cases the detail object keeps its own
            // defaults.
            if (cursor.getDouble(5) != 0 && cursor.getDouble(6) != 0) {
                eio.lat = cursor.getDouble(5);
                eio.lng = cursor.getDouble(6);
            }
            if (cursor.getInt(8) != 0) {
                eio.id_missioni_schede = cursor.getInt(8);
            }
            eio.codice_dispositivo = cursor.getString(9);

            if (cursor.getInt(10) != 0) {
                eio.id_missioni_scheda_eseguito = cursor.getInt(10);
            }

            eventi_missioni_list.add(eio);
        }
        cursor.close();

        return eventi_missioni_list;
    }
    /**
     * Recupera la lista di oggetti da sincronizzare
     */
    public List<SyncObject> getSyncObjects() {
        // Reads sync_status by position and passes the columns in the order the SyncObject
        // constructor takes them: 0, 2, 3, 4, 1, then is_new (5), deleted (7), sqltime (8) and
        // description (9). The new_id column (6) is not passed on.
        List<SyncObject> syncObjects = new ArrayList<>();
        String query = String.format(QUERY_ALL,"*","sync_status");
        Cursor cursor = this.currentDB.rawQuery(query,null);

        while(cursor.moveToNext()) {
            syncObjects.add(new SyncObject( cursor.getString(0), cursor.getString(2),cursor.getString(3), cursor.getString(4), cursor.getString(1),cursor.getInt(5),cursor.getInt(7),cursor.getString(8),cursor.getString(9)));
        }

        cursor.close();

        return syncObjects;
    }

    public void copyToExternalFileDir(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks and closes both streams after the end of the input is reached.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
        in.close();

        out.close();
    }

    public List<AttachObject> getAttacmentsObject() {
        // For rows that are not full, the stored path is a file that is included only when its
        // length is above 0; File.length() is also 0 for a missing file. For full rows, the stored
        // value is parsed as a content Uri and copied into the public Downloads folder under
        // file_name, overwriting any file already there. A copy that fails leaves that attachment
        // out.
        List<AttachObject> attachObjects = new ArrayList<>();
        File photo_file;
        String query = String.format(QUERY_ALL,"*","attach_status");
        Cursor cursor = this.currentDB.rawQuery(query,null);
        while (cursor.moveToNext()) {
            String element_id = cursor.getString(0);
            String tableName = cursor.getString(1);
            String columnRef = cursor.getString(2);
            String class_name = cursor.getString(3);
            String file_name = cursor.getString(4);
            String file_path = cursor.getString(5);
            String attach_type = cursor.getString(6);

            int attach_type_id = cursor.getInt(7);
            String note = cursor.getString(8);
            String cat = cursor.getString(9);
            // "1;5;" splits to ["1","5"]. An empty string splits to [""], whose parse fails and is
            // only logged, leaving an empty category list.
            String[] catSplit = cat.split(";");
            List<Integer> categories = new ArrayList<>();

            for (String categoria : catSplit) {
                try {
                    categories.add(Integer.parseInt(categoria));
                } catch (Exception ignored) {
                    Log.d(TAG,"PARSING_ERROR");
                }
            }
            boolean is_full = cursor.getInt(10) != 0;
            double lat = cursor.getDouble(12);
            double lng = cursor.getDouble(13);

            if (!is_full) {
                photo_file = new File(file_path);
                int size = (int) photo_file.length();
                if (size > 0) {
                    AttachObject obj = new AttachObject(element_id,columnRef, class_name, tableName, file_name, photo_file, attach_type);
                    obj.setPosition(lat,lng);
                    attachObjects.add(obj);
                }
            } else {
                try {

                    photo_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name);
                    Uri uri =  Uri.parse(file_path);

                    try {
                        InputStream in = this.ctx.getContentResolver().openInputStream(uri);
                        if (in != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Path path = photo_file.toPath();
                                OutputStream outputStream =  Files.newOutputStream(path);
                                copyToExternalFileDir(in, outputStream);
                            } else {
                                OutputStream outputStream = new FileOutputStream(photo_file);
                                copyToExternalFileDir(in, outputStream);
                            }

                            AttachObject obj = new AttachObject(element_id,columnRef, class_name, tableName, file_name, photo_file, attach_type,attach_type_id,note,categories);
                            obj.setPosition(lat,lng);
                            attachObjects.add(obj);
                        }
                    } catch (Exception e) {
                        Log.d(TAG,"COPING ERROR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        cursor.close();

        return attachObjects;
    }

    public static byte[] getBytes(InputStream inputStream) throws IOException {

        // Reads the stream to its end in 1 KB chunks; the stream is not closed here.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    public JsonObject getSyncObjectJson(DBClass dbClass, SyncObject o) {

        // Loads the whole row for this sync object by id. It emits exportable columns, and
        // geometry columns (type 8) even when they are not exportable. Any exception for one
        // column is logged and only that column is skipped.
        String table = o.getTableName();
        String columns = dbClass.getIdColsName().getName();
        String objectid = Common.GetNULL_str_SQL(o.getObjectId());

        String query_select = String.format(SELECT_ONE,"*",table,columns,objectid);

        Cursor cursor = this.currentDB.rawQuery(query_select,null);
        cursor.moveToFirst();
        int total_row = cursor.getColumnCount();
        JsonObject jObject = new JsonObject();

        for (int index = 0; index < total_row; index++) {
            if (cursor.getColumnName(index) != null) {
                try {
                    String columnname = cursor.getColumnName(index);
                    DBClassColumns colcorr = dbClass.GetCols(columnname);

                    // Every column returned by SELECT * must be described by the class; a column
                    // it does not know fails inside the try and is dropped.
                    if (!colcorr.isExportable() && colcorr.getDataType() != 8) continue;

                    switch (colcorr.getDataType()) {
                        case 1:
                            jObject.addProperty(columnname,cursor.getInt(index)); break;
                        case 2:
                            jObject.addProperty(columnname,cursor.getFloat(index)); break;
                        case 4:
                        case 5:
                            String data = cursor.getString(index);
                            // Date types pass through Common.Get_Date_FromSql and
                            // Common.Date_ToJsonFormat, so the JSON carries the converted format
                            // rather than the stored text.
                            if (data != null) jObject.addProperty(columnname, Common.Date_ToJsonFormat(Common.Get_Date_FromSql(data), true));
                            break;
                        case 6:
                            // Type 6 values shorter than 18 characters are left out; longer ones
                            // are written exactly as read from the cursor.
                            String value_str = cursor.getString(index).replace(" ","T");
                            if( cursor.getString(index).length() < 18) value_str = null;
                            if (value_str != null) jObject.addProperty(columnname,cursor.getString(index));
                            break;
                        default:
                            jObject.addProperty(columnname,cursor.getString(index));
                            break;
                    }

                } catch (Exception e) {
                    Log.d(TAG,e.getMessage());
                }
            }
        }

        cursor.close();
        return jObject;
    }

    public JsonObject getAttachObjectJson(DBClass dbClass, AttachObject o) {

        // The type id starts from the PHOTO_TYPE_ID preference, with "4" as the default text. Full
        // attachments use their own type id, categories and notes instead, while other attachments
        // get the single category "1" and empty notes.
        JsonObject jsonObject = new JsonObject();
        JsonArray categoriesString = new JsonArray();

        String typeid = this.ctx.getString(it.ies.support.R.string.user_data);
        SharedPreferences ret = this.ctx.getSharedPreferences(typeid, Context.MODE_PRIVATE);

        String photoid = ret.getString("PHOTO_TYPE_ID","4");

        String Notes ="";

        if (o.isFull()) {
            for (Integer in : o.getCategories()) categoriesString.add(String.valueOf(in));
            photoid = String.valueOf(o.getFileTypeId());
            Notes = o.getNote();
        } else {
            categoriesString.add("1");
        }

        String tabledesc = dbClass.getNomeTabella();
        // Any table name containing "sg_segnalazioni" is sent as exactly that name.
        if (tabledesc.contains("sg_segnalazioni")) tabledesc = "sg_segnalazioni";

        jsonObject.addProperty("TableName", tabledesc);
        jsonObject.addProperty("RecordKey", o.getObjectId());
        jsonObject.addProperty("FileName", o.getFileName());
        jsonObject.add("Categories",categoriesString);
        jsonObject.addProperty("TypeID", photoid);
        jsonObject.addProperty("Notes", Notes);

        JsonArray metaPoint = new JsonArray();
        // Each of the four GPS entries is added only when the latitude is non-zero. An attachment
        // saved without a location (0.0/0.0) therefore sends no FileMetaProperties at all.
        if (o.getLatitude() != 0) {
            JsonObject item = new JsonObject();
            item.addProperty("key", "GPSLatitude");
            item.addProperty("value", ExifGps.convert(o.getLatitude()));
            metaPoint.add(item);
        }

        if (o.getLatitude() != 0) {
            JsonObject item = new JsonObject();
            item.addProperty("key", "GPSLongitude");
            item.addProperty("value", ExifGps.convert(o.getLongitude()));
            metaPoint.add(item);
        }

        if (o.getLatitude() != 0) {
            JsonObject item = new JsonObject();
            item.addProperty("key", "GPSLatitudeRef");
            item.addProperty("value", ExifGps.latitudeRef(o.getLatitude()));
            metaPoint.add(item);
        }

        if (o.getLatitude() != 0) {
            JsonObject item = new JsonObject();
            item.addProperty("key", "GPSLongitudeRef");
            item.addProperty("value", ExifGps.longitudeRef(o.getLongitude()));
            metaPoint.add(item);
        }

        if (!metaPoint.isEmpty()) jsonObject.add("FileMetaProperties",metaPoint);


        return jsonObject;
    }


    public boolean applyPatch(String path) {
        // Each line of the file is run as one SQL statement on originalDB, so a statement must not
        // span lines. originalDB is closed once the whole file has run, so a second call works on
        // a closed database. Only IOException is caught here; an SQL error propagates to the
        // caller.
        String line;
        try {

            BufferedReader reader = new BufferedReader(new FileReader(path));
            while (reader.ready()) {
                line = reader.readLine();
                Log.d(TAG,"APPLY PATCH: "+line);
                //applica operazione
                this.originalDB.execSQL(line);
            }
            reader.close();
            this.originalDB.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
            return false;
        }
    }


    // TODO: funzioni di gestione status tabelle

    public void eraseSupportTablesList(List<AttivitaDetail> attivitaDetails) {

        // The ids are appended to the SQL without quotes, so they match element_id values written
        // as numbers.
        Log.d(TAG,"ERASE JUST SELECTED");
        for (AttivitaDetail ad : attivitaDetails) {
            this.currentDB.execSQL("delete from sync_status where element_id="+ad.getID());
            this.currentDB.execSQL("delete from attach_status where element_id="+ad.getID());
        }

    }
    public void eraseSupportTablesElement(int uuid) {
        // Removes the sync row and all attachment rows of a single element id.
        Log.d(TAG,"ERASE JUST ONE");
        this.currentDB.execSQL("delete from sync_status where element_id="+uuid);
        this.currentDB.execSQL("delete from attach_status where element_id="+uuid);


    }

    public void eraseSupportTables(boolean isTotal) {

        // With isTotal false, the pending attachments in attach_status are kept.
        Log.d(TAG,"ERASE ALL");
        this.currentDB.execSQL("delete from sync_status");
        if (isTotal) this.currentDB.execSQL("delete from attach_status");

    }

    public void eraseClassesTables(List<DBClass> classes) {
        // Every row of each class table is deleted. The cached element lists in classesElements
        // are left as they are.
        for (DBClass c : classes) {
            this.currentDB.execSQL("delete from " + c.getNomeTabella());
        }
    }



    // TODO: funzioni per reperire dati utili al mapping nell'interfaccia

    public String getInitValue(DBClassColumns cc) {
        // Uses the overload that translates the init query with Translator before running it.
        return computeInitValue(cc);
    }

    /**
     * Calcola i valori elaborati dei campi dell'elemento
     */
    public HashMap<String, Object> getElaboratedInitValue(DBClassElement sde,DBClass dd) {
        // Gives the same display values as the processed map of processCorrectValueInfo, but
        // computes no init values, fills no defaults and stores nothing on the element.
        String keyname;
        HashMap<String,Object> hrv = new HashMap<>();
        for (Map.Entry<String, Object> entry : sde.getColumnsValue().entrySet()) {
            keyname = entry.getKey();
            hrv.put(keyname,computeColField(dd,sde,keyname));
        }
        return hrv;
    }

    public void setLatestSync(String action_info) {
        // action_info is always "sync"; the argument goes into description, which
        // getLatestSyncResult returns later.
        ContentValues cv = new ContentValues();
        cv.put("action_info","sync");
        cv.put("description",action_info);
        this.currentDB.insertOrThrow("sync_history",null,cv);

    }

    public Date getLatestSync() {
        // sqltime comes from CURRENT_TIMESTAMP, which SQLite writes in UTC as "yyyy-MM-dd
        // HH:mm:ss", so it is parsed with that pattern in UTC. The result is null when there is no
        // history or the text does not parse.
        Cursor cur = this.currentDB.rawQuery("SELECT * FROM sync_history ORDER BY sqltime DESC LIMIT 1", null);
        if (cur.moveToFirst()) {
            String ggg = cur.getString(3);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(ggg);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        cur.close();
        return null;
    }

    public  String getLatestSyncResult() {
        String ggg = "";
        Cursor cur = this.currentDB.rawQuery("SELECT * FROM sync_history ORDER BY sqltime DESC LIMIT 1", null);
        if (cur.moveToFirst()) {
            // Column 2 is the description stored by setLatestSync; the result is "" when no sync
            // has been recorded.
            ggg = cur.getString(2);
        }
        cur.close();
        return ggg;
    }

    public int getTableRowCount(String table) {

        // The table name is quoted by COUNT_QUERY; a table that does not exist makes rawQuery
        // throw.
        String singleCount = String.format(COUNT_QUERY,table);
        Cursor c = this.currentDB.rawQuery(singleCount,null);
        c.moveToFirst();
        int rowCount = (int)c.getInt(0);
        c.close();

        return rowCount;

    }

    public boolean verificaCampi(String campo, String table) {
        return Common.isColumnExists(table, campo, this.currentDB);
    }

    public boolean verificaTabelle(List<String> campo) {
        return Common.isTableExists(campo,this.currentDB);
    }

    public Cursor getQueryCursor(String query) {
        // Returns null when the database is closed; otherwise the caller owns the cursor and must
        // close it.
        Cursor cursor = null;
        if (currentDB.isOpen()) {
            cursor = currentDB.rawQuery(query, null);
        }

        return cursor;
    }

    public void updateAttachSyncTable(String oldElementId, String newElementId) {

        // Moves every attachment row from the old element id to the new one, so the pending files
        // stay linked to the renamed element.
        String sqlupdate = String.format("UPDATE attach_status SET element_id = %s WHERE element_id = %s;",Common.GetNULL_str_SQL(newElementId),Common.GetNULL_str_SQL(oldElementId));
        this.currentDB.execSQL(sqlupdate);

    }
    public void removeSyncInfo(AttachObject attachObject) {
        // Removes only the attachment row matching both the element id and the file name.
        String sqldelete = String.format("DELETE FROM attach_status WHERE element_id = %s AND file_name = %s;",Common.GetNULL_str_SQL(attachObject.getObjectId()),Common.GetNULL_str_SQL(attachObject.getFileName()));

        this.currentDB.execSQL(sqldelete);
    }

    /**
     * Maps the numeric column data types onto the value kinds used by getValue and by cursor
     * reads.
     */
    public static class DataTypes {
        /**
         * 1 maps to INT, 2 to FLOAT, 4, 5 and 6 to TIME, and 9 to BOOLEAN; every other code,
         * including the geometry type 8, is read as STRING.
         */
        public static String getTypeFromInt(int type) {
            switch (type) {
                case 1: return "INT";
                case 4:
                case 5:
                case 6:
                    return "TIME";
                case 2: return "FLOAT";
                case 9: return "BOOLEAN";
                default: return "STRING";
            }
        }

        public static Object getCorrectValueFromType(int i, String value_name, Cursor cursor) {
            // Looks the column up by name. A column absent from the cursor gives "" for every
            // type. A read that throws gives 0 for INT and FLOAT (an Integer in both cases), false
            // for BOOLEAN and "" otherwise. TIME values are kept as text.
            String typo = getTypeFromInt(i);
            int index = cursor.getColumnIndex(value_name);

            if (index < 0 ) return "";

            try {
                switch (typo) {
                    case "INT":
                        return cursor.getInt(index);
                    case "FLOAT":
                        return cursor.getFloat(index);
                    case "BOOLEAN":
                        return cursor.getInt(index) != 0;
                    case "TIME":
                        return cursor.getString(index);
                    default:
                    case "STRING":
                        return cursor.getString(index);
                }
            } catch ( Exception e){
                switch (typo) {
                    case "INT":
                    case "FLOAT":
                        return 0;
                    case "BOOLEAN":
                        return false;
                    default:
                        return "";
                }
            }

        }

    }

    /**
     * A code/description pair built from a lookup query row or a JSON item. getId returns the
     * code, getDescription returns the description, and getName always returns null.
     */
    public static class LookUpTable implements DescriptionItem {

        private String Descrizione;
        private String Codice;

        public LookUpTable() {}

        public LookUpTable(String codice,String val) {
            Descrizione = val;
            Codice = codice;
        }
        /**
         * Reads "value" as the description and "key" as the code; if either key is missing, both
         * fields are set to "".
         */
        public LookUpTable(JSONObject item) {
            try {
                Descrizione = item.getString("value");
                Codice = item.getString("key");
            } catch (JSONException e) {
                e.printStackTrace();
                Descrizione = ""; Codice = "";
            }
        }

        public String getDescrizione() {
            return Descrizione;
        }

        public void setDescrizione(String descrizione) {
            Descrizione = descrizione;
        }

        public void setCodice(String codice) {
            Codice = codice;
        }

        public String getCodice() {
            return Codice;
        }

        @Override
        public String getDescription() {
            return Descrizione;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getId() {
            return Codice;
        }
    }



}
