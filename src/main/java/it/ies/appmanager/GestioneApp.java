/*
 * Shows two lists of it.ies packages: those installed on the device and those the licensing server
 * offers but are not installed. onCreate builds the API client from resource credentials and reads
 * the first it.ies.authenticator account. Every onResume rescans installed packages and, when the
 * network is up, posts the account user and salted password hash to fetch releases. The response
 * links installed entries to their server products, collects the rest as missing, and binds both
 * lists on the UI thread. A click opens InfoApp or UpdateApp, chosen by the tag of the list
 * clicked.
 */
package it.ies.appmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.ies.appmanager.adapters.ApplicationInfoRestore;
import it.ies.appmanager.adapters.ListAppAdapter;
import it.ies.appmanager.api.NetworkManager;
import it.ies.appmanager.api.Product;
import it.ies.appmanager.api.Releases;
import it.ies.support.common.AppCompactScreenOrientation;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class GestioneApp extends AppCompactScreenOrientation implements AdapterView.OnItemClickListener {

    private static final String TAG = "GESTIONE_APP";

    /**
     * Parsed server response from the last fetch, also handed to the application object for other
     * screens.
     */
    private Releases Releases;
    private ProgressDialog progressDialog;
    ListAppAdapter appAdapter;
    ListView listAPP;
    private TextView textViewGestione;
    private TextView textViewGestioneInsttalabi;
    /**
     * Installed it.ies packages, in the same order the installed list shows them, so a click
     * position indexes it directly.
     */
    private ArrayList<ApplicationInfoRestore> iesApp = new ArrayList<>();
    /**
     * Server products with no installed package of the same name; click positions index it
     * directly.
     */
    private ArrayList<ApplicationInfoRestore> missingApp = new ArrayList<>();
    private AbsListView missingListApp;
    ListAppAdapter missingAppAdapter;

    private NetworkManager api;
    /**
     * Account password, or "none" when no account exists; only its salted hash leaves the device.
     */
    private String currentPassword;
    private String currentUsername;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() == null) {
            return;
        }

        setContentView(R.layout.activity_gestione_app);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione APP");

        listAPP = findViewById(R.id.listAPP);
        missingListApp = (AbsListView) findViewById(R.id.listAPPInstallabitli);

        // Joins user and password as "user:password" and Base64-encodes it; Base64.DEFAULT ends
        // the output with a newline, which trim() removes before it is used as a credential.
        String auth = getString(R.string.json_licensing_username) + ":" + getString(R.string.json_licensing_password);
        String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();

        api = NetworkManager.initInstance(getString(R.string.json_licensing_endpoint),encodedAuth);

        AccountManager mAccountManager = AccountManager.get(this);
        // Only the first account of this type is used; without one, "none" is sent as both user
        // and password.
        Account[] accounts = mAccountManager.getAccountsByType("it.ies.authenticator");

        if (accounts.length > 0) {
            currentPassword = mAccountManager.getPassword(accounts[0]);
            currentUsername = accounts[0].name;
        } else {
            currentPassword = "none";
            currentUsername = "none";
        }

        textViewGestione = (TextView) findViewById(R.id.textViewGestione);
        textViewGestioneInsttalabi = (TextView) findViewById(R.id.textViewGestioneInsttalabi);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Runs on every return to the screen, so both lists are rebuilt to reflect installs or
     * removals made while away.
     */
    @Override
    public void onResume() {

        Timber.tag(TAG).d("RESUME");

        super.onResume();

        initData();
    }

    private void initData() {
        // Fresh lists each time, so repeated resumes never add duplicate entries.
        iesApp = new ArrayList<>();
        missingApp = new ArrayList<>();

        List<ApplicationInfo> appInfoList
                = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        // Substring match: any package whose name contains "it.ies" anywhere is counted as
        // installed.
        Iterable<ApplicationInfo> x = Iterables.filter(appInfoList, input -> input.packageName.contains("it.ies"));

        for (ApplicationInfo app : x) {
            ApplicationInfoRestore mApp = new ApplicationInfoRestore(app);
            iesApp.add(mApp);
        }

        textViewGestione.setText(String.format("INSTALLATE (%s)", iesApp.size()));

        if (Common.isNetworkAvailableSimple(this, true)) {
            checkReleases();
        } else {
            IesToast.ShowIesToast(this, "Nessuna connessione di rete disponibile", Toast.LENGTH_LONG).show();
        }
    }

    private void checkReleases() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Aggiornamento lista app in corso");
        progressDialog.setTitle("Attendere");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);

        JsonObject postParam = new JsonObject();

        String salt = getString(R.string.hash_salt);
        // The password is hashed with the salt from resources before it is sent.
        postParam.addProperty("pwd", Utils.SHA1_Salted(currentPassword, salt));
        postParam.addProperty("user", currentUsername);
        postParam.addProperty("ProductType", 1);


        try {
            // The response callback fills both lists, binds them, and dismisses the progress
            // dialog; every failure path below also dismisses it.
            api.getReleases(postParam.toString())
                    .subscribe(response -> {

                        try (ResponseBody responseBody = response.body()) {

                            if (responseBody != null) {
                                String mResponse = responseBody.string();
                                Releases = new Gson().fromJson(mResponse, Releases.class);

                                ((DroidApplication) getApplication()).setCurrentReleases(Releases);

                                // marks installed products with their latest release and keeps only the missing ones
                                Iterable<Product> x1 = Iterables.filter(Releases.Products, input -> {
                                    // Iterables.filter is lazy, so this predicate, and the release
                                    // and product it records on installed entries, runs only while
                                    // the loop below iterates the result. For example, with
                                    // it.ies.a and it.ies.b installed and server products it.ies.b
                                    // and it.ies.c, entry b gets its product and first release,
                                    // and only c becomes missing.
                                    for (ApplicationInfoRestore app : iesApp) {
                                        if (app.applicationInfo.packageName.equals(input.ProductName)) {
                                            // Takes the first entry of the product's release list;
                                            // an empty list throws here and ends in the catch
                                            // below with the failure toast.
                                            app.setLatestRelease(input.Releases.get(0));
                                            app.productInfo = input;
                                            return false;
                                        }
                                    }
                                    return true;
                                });

                                for (Product app : x1) {
                                    ApplicationInfoRestore mApp = new ApplicationInfoRestore(app);
                                    missingApp.add(mApp);
                                }

                                // View changes are posted to the UI thread because the callback
                                // thread is decided by the observable NetworkManager returns.
                                runOnUiThread(() -> {
                                    appAdapter = new ListAppAdapter(this, R.layout.list_app_item, iesApp, true, false);
                                    listAPP.setAdapter(appAdapter);
                                    // The tag tells onItemClick which backing list a position
                                    // refers to.
                                    listAPP.setTag("INSTALLED");
                                    listAPP.setOnItemClickListener(this);
                                    appAdapter.notifyDataSetChanged();

                                    missingAppAdapter = new ListAppAdapter(this, R.layout.list_app_item, missingApp, true, false);
                                    missingListApp.setAdapter(missingAppAdapter);
                                    missingListApp.setTag("MISSING");
                                    missingListApp.setOnItemClickListener(this);
                                    missingAppAdapter.notifyDataSetChanged();
                                    appAdapter.notifyDataSetChanged();

                                    // Continuing the example above, the headers read "INSTALLATE
                                    // (2)" and "NON INSTALLATE (1)".
                                    textViewGestioneInsttalabi.setText(String.format("NON INSTALLATE (%s)", missingApp.size()));

                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                });


                            } else {
                                // A response with no body counts as a failed operation.
                                progressDialog.dismiss();
                                runOnUiThread(() -> IesToast.ShowIesToast(GestioneApp.this.getApplication(), GestioneApp.this.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show());
                                Timber.tag(TAG).d("NETWORK ERROR");
                            }
                        } catch (Exception e) {
                            // Catches read, parse or indexing errors raised while handling the
                            // body.
                            progressDialog.dismiss();
                            runOnUiThread(() -> IesToast.ShowIesToast(GestioneApp.this.getApplication(), GestioneApp.this.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show());
                            Timber.tag(TAG).d("ERROR IN JSON STUFF");
                        }

                    }, error -> {
                        // Stream errors only dismiss the dialog and log; no toast is shown.
                        progressDialog.dismiss();
                        Timber.tag(TAG).d("CHECK NEW VERSION ERROR SUBSCRIBE %s", error.getMessage());
                    });

        } catch (Exception e) {
            // Catches exceptions thrown while starting the request itself, before any callback
            // runs.
            progressDialog.dismiss();
            IesToast.ShowIesToast(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
            Timber.tag(TAG).d("NETWORK ERROR");
        }



    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Timber.tag(TAG).d("APP CLICKED");

        // Tags are set together with the adapters, so any list that can be clicked already carries
        // one.
        String tag = (String) parent.getTag();

        Intent intent;
        // This intent is used only for installed entries; missing ones build their own below.
        intent = new Intent(this, InfoApp.class);

        switch (tag) {
            case "INSTALLED":

                ApplicationInfoRestore app = iesApp.get(position);

                intent.putExtra("APP", app.applicationInfo.packageName);

                // productInfo is null when the server listed no product with this package name;
                // empty strings are then passed for icon and description.
                if(app.productInfo != null) {
                    intent.putExtra("APP_ICON", app.productInfo.Icon);
                    intent.putExtra("APP_DESCRIPTION", app.productInfo.Description);
                } else {
                    intent.putExtra("APP_DESCRIPTION", "");
                    intent.putExtra("APP_ICON", "");
                }

                startActivity(intent);

                break;

            case "MISSING":

                ApplicationInfoRestore missingAPP = missingApp.get(position);

                Intent intentUpdate = new Intent(this, UpdateApp.class);

                // Missing entries are built from a server product, so productInfo is always set;
                // the version passed is that of the first release in the list.
                intentUpdate.putExtra("APP", missingAPP.productInfo.ProductName);
                intentUpdate.putExtra("APP_NAME", missingAPP.productInfo.PublicName);
                intentUpdate.putExtra("APP_VERSION", missingAPP.productInfo.Releases.get(0).Release);
                intentUpdate.putExtra("APP_ICON", missingAPP.productInfo.Icon);
                intentUpdate.putExtra("APP_DESCRIPTION", missingAPP.productInfo.Description);
                startActivity(intentUpdate);

                break;
        }
    }
}
