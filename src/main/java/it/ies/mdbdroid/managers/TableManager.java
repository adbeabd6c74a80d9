/*
 * Downloads a database archive for a chosen list of classes and writes it to a local file. The
 * setters must run first. extractSqlInfo serializes initialClasses with Gson and sends them
 * through the NetworkManager. In its mapping step it saves the response body, reports progress and
 * emits "DONE".
 */
package it.ies.mdbdroid.managers;

import android.content.Context;

import com.google.gson.Gson;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;

import java.io.File;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import timber.log.Timber;

/**
 * Scarica come SQLite zippato (filesDir/DB.zip) le tabelle indicate, senza i metadati delle classi
 */
public class TableManager {
    private static final String TAG = "TABLE_MANAGER";
    private final Context ctx;
    private List<DBStartingClass> initialClasses;
    private MDB.MDBListener listener;
    private NetworkManager apiManager;

    public TableManager(Context ctx) {
        this.ctx = ctx;
    }

    public void setInitialClasses(List<DBStartingClass> initialClasses) {
        this.initialClasses = initialClasses;
    }

    public void setListener(MDB.MDBListener listener) {
        this.listener = listener;
    }

    public void setApiManager(NetworkManager apiManager) {
        this.apiManager = apiManager;
    }

    /**
     * POST MDBTables/LocalDB con le tabelle e le loro chiavi; la risposta va in filesDir/DB.zip.
     */
    public io.reactivex.Observable<String> extractSqlInfo() {
        // An exception thrown inside map, such as a write failure, reaches the subscriber as an
        // error, and the listener then gets no progress update.
        return apiManager.getLocalDB(new Gson().toJson(initialClasses)).map(body -> {
            // The file is written again on every call, replacing any earlier DB.zip.
            File zipDestination = new File(ctx.getFilesDir(), "DB.zip");
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(zipDestination));
            bufferedSink.writeAll(body.source());
            bufferedSink.close();
            body.close();
            Timber.tag(TAG).d("DB.zip %d bytes", zipDestination.length());
            // The listener is optional; without one the download still completes.
            if (listener != null) listener.onProgressPercentUpdate(40);
            return "DONE";
        });
    }
}
