/*
 * Builds a checklist of installed packages whose name contains "it.ies", excluding
 * "it.ies.appmanager", and launches each checked package when the button is pressed. Status
 * broadcasts on the "it.ies.appmanager.RESTORE_DATA" action are matched to list items by their
 * FROM package name and move each item through in-progress and done states. An item leaves the
 * checked set on DONE or ERROR, and completion is reported once nothing is left checked. The list
 * iesApp is the shared state read by the click handler, the adapter callback and the receiver. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package it.ies.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.common.collect.Iterables;

import it.ies.appmanager.adapters.ApplicationInfoRestore;
import it.ies.appmanager.adapters.ListAppAdapter;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;

import java.util.ArrayList;

import timber.log.Timber;

public class RecuperoDati extends AppCompatActivity implements View.OnClickListener, ListAppAdapter.OnListChange {

    /**
     * Serves both as the log tag and as the COME_FROM extra value put on every launch intent.
     */
    private static final String TAG= "RECUPERO_DATI";
    AbsListView listAPP;
    private TextView textImageStatus;
    private TextView textStatus;
    private Button buttonRecupero;

    private RestoreReceiver restoreReceiver;
    /**
     * The single list that backs the adapter; its checked flag means "selected and not yet
     * finished", because the receiver clears it on DONE or ERROR.
     */
    private final ArrayList<ApplicationInfoRestore> iesApp = new ArrayList<>();
    ListAppAdapter appAdapter;
    /**
     * Package name taken from the "SELECT" intent extra; it is null when the extra is absent, and
     * then nothing is pre-checked.
     */
    private String autoSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupero_dati);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Without a support action bar, setup stops here, so no views are bound and no receiver is
        // registered; restoreReceiver then stays null, which onDestroy checks.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Recupero Dati");

        listAPP = findViewById(R.id.listAPP);
        textImageStatus = findViewById(R.id.textImageStatus);
        textStatus = findViewById(R.id.textStatus);
        buttonRecupero = findViewById(R.id.buttonAvviaRecupero);
        buttonRecupero.setOnClickListener(this);

        autoSelect = getIntent().getStringExtra("SELECT");
        final IntentFilter filter = new IntentFilter("it.ies.appmanager.RESTORE_DATA");
        restoreReceiver = new RestoreReceiver();
        registerReceiver(restoreReceiver, filter);

        // Must run after the views are bound, since it sets the adapter on listAPP and recolors
        // buttonRecupero through onNewListSize.
        initData();
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so any failure here is swallowed to let destruction continue.
            if (restoreReceiver != null) unregisterReceiver(restoreReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    private void initData() {
        final PackageManager packageManager = getPackageManager();
        // The match is a substring test, so a name such as "com.foo.it.ies.bar" also passes, while
        // only the exact name "it.ies.appmanager" is excluded.
        final Iterable<ApplicationInfo> applications = Iterables.filter(packageManager.getInstalledApplications(PackageManager.GET_META_DATA),
                applicationInfo -> applicationInfo.packageName.contains("it.ies") && !applicationInfo.packageName.equals("it.ies.appmanager"));

        for (ApplicationInfo applicationInfo : applications) {
            final ApplicationInfoRestore element = new ApplicationInfoRestore(applicationInfo);
            // Only an exact package-name match is pre-checked.
            if (autoSelect != null && autoSelect.equals(applicationInfo.packageName)) {
                element.setChecked(true);
            }
            iesApp.add(element);
        }

        appAdapter = new ListAppAdapter(this, R.layout.list_app_item, iesApp, false, false);
        appAdapter.showCheckBox();
        appAdapter.setOnListChange(this);
        listAPP.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();

        // The argument is ignored by onNewListSize; the call only sets the button's initial color
        // from any pre-checked item.
        onNewListSize(0);
    }

    public void askRestore(ApplicationInfoRestore app) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(app.applicationInfo.packageName);
        // A package with no launcher activity yields null; it is only logged and stays checked, so
        // checkAllDone cannot report completion while it remains selected.
        if (intent == null) {
            Timber.tag(TAG).d("APP NOT FOUND %s", app.applicationInfo.packageName);
            return;
        }

        // NEW_TASK is needed because the target is another app's activity; CLEAR_TASK clears any
        // existing task of that app so it starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("COME_FROM", TAG);

        Timber.tag(TAG).d("START INTENT %s", app.applicationInfo.packageName);

        // Restore Data
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // When offline nothing is launched and the status views stay unchanged.
        if (!Common.isNetworkAvailableSimple(this, false)){
            IesToast.ShowIesToast(this, getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_SHORT).show();
            return;
        }

        int countSelected = 0;
        // Checked apps are launched in list order, and the count includes apps whose launch intent
        // turned out to be missing.
        for (ApplicationInfoRestore element : iesApp) {
            if (!element.getChecked()) continue;
            countSelected ++;
            askRestore(element);
        }

        if (countSelected == 0) {
            IesToast.ShowIesToast(this, "Nessuna APP selezionata", Toast.LENGTH_SHORT).show();
            textImageStatus.setText("\uF056");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesLightGray));
            textStatus.setText("Nessuna operazione di recupero avviata");
        } else {
            textImageStatus.setText("\uF017");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesVeryDarkGray));
            textStatus.setText("Elaborazione in corso...");
        }
    }

    @Override
    public void onNewListSize(int value) {
        // The count is taken from iesApp rather than from value, so the button is grey with zero
        // checked items and black with one or more.
        int countSelected = 0;
        for (ApplicationInfoRestore element : iesApp) {
            if (element.getChecked()) countSelected ++;
        }

        if (countSelected == 0) {
            buttonRecupero.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesLowGray2));
        } else {
            buttonRecupero.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.Black));
        }
    }

    /**
     * DONE and ERROR both uncheck an item, so a failed item also counts toward completion; for
     * example, with two checked items a DONE leaves one checked and nothing is shown, then an
     * ERROR leaves zero and the completed message appears.
     */
    private void checkAllDone() {
        int checked = 0;
        for (ApplicationInfoRestore element : iesApp) {
            if (element.getChecked()) checked ++;
        }

        if (checked == 0) {
            textImageStatus.setText("\uF058");
            textImageStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.IesVeryDarkGreen));
            textStatus.setText("Recupero Dati\nCompletato");
            IesToast.ShowIesToast(this, "File di recupero inviati", Toast.LENGTH_LONG).show();
        }
    }

    private class RestoreReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag(TAG).d("RECIVED DATA " + intent.toString() + "from " + intent.getStringExtra("FROM") + " status " + intent.getStringExtra("STATUS"));
            final String from = intent.getStringExtra("FROM");
            final String status = intent.getStringExtra("STATUS");

            for (ApplicationInfoRestore element : iesApp) {
                // Elements from other packages are skipped; a null FROM never equals a package
                // name, and a null STATUS skips every element.
                if (!element.applicationInfo.packageName.equals(from) || status == null) continue;
                // A missing STATUS is ignored. Unknown statuses leave the element unchanged.
                switch (status) {
                    case "UPLOADING":
                    case "DONE_FILE_CREATION":
                    case "START":
                        // Intermediate statuses mark the item as running but not finished.
                        element.setInProgress(true);
                        element.setDone(false);
                        break;
                    case "DONE":
                    case "ERROR":
                        // Final statuses keep inProgress set, mark the item done and drop it from
                        // the selection before completion is checked.
                        element.setInProgress(true);
                        element.setDone(true);
                        element.setChecked(false);
                        checkAllDone();
                        break;
                }
            }

            // The adapter is refreshed after every broadcast, even one that matched no item.
            appAdapter.setNewList(iesApp);
        }
    }
}
