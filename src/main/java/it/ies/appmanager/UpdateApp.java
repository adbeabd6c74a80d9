/*
 * Lists the catalogue releases of one package and installs the release the user taps. onCreate
 * reads the app's extras and prefers the name and version of the installed package when there is
 * one. It then decodes the Base64 icon and copies the matching releases from the catalogue held by
 * DroidApplication. A tap opens a progress dialog that only its own button can close, then starts
 * DownloadAPK. DownloadAPK streams the package into the app's external files folder on a
 * background thread and writes progress into the dialog's views. On success it closes the dialog
 * and starts the system installer through a FileProvider URI. The progress fields are shared
 * between onItemClick, which sets them, and the task, which writes to them.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import it.ies.appmanager.adapters.ListNewAppAdapter;
import it.ies.appmanager.api.Product;
import it.ies.appmanager.api.Release;
import it.ies.appmanager.api.Releases;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Releases of one app (extra APP) from the current catalogue; a chosen release is downloaded and
 * handed to the package installer.
 */
public class UpdateApp extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "UPDATE_APP";

    /**
     * Package name from the APP extra. It selects the catalogue product and names the downloaded
     * file.
     */
    private String appPackage;
    /**
     * The same list instance is handed to the list adapter, so a row position in onItemClick
     * indexes straight into it.
     */
    private final List<Release> releases = new ArrayList<>();
    private IesThemeInfo theme;

    //DIALOGS
    private AlertDialog progressDialog;

    //PROGRESS STATE
    private TextView progresStatus;
    /**
     * Looked up again from each new dialog layout in onItemClick, so the running task always
     * writes to the dialog currently shown.
     */
    private TextView progressStatusPercent;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        // Without an action bar the method stops here, before the theme, the extras and the list
        // are set up.
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Aggiornamenti APP");

        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        // With no extras the screen keeps only its title. No adapter or item listener is set, so
        // the list stays empty.
        final Bundle inputData = getIntent().getExtras();
        if (null == inputData) {
            return;
        }
        appPackage = inputData.getString("APP");
        String appName = inputData.getString("APP_NAME");
        String appVersion = inputData.getString("APP_VERSION");
        String appIcon = inputData.getString("APP_ICON");

        // installed: its version and name from the package manager
        boolean alreadyInstalled;
        String currentVersion;
        // getPackageInfo throws NameNotFoundException when the package is not installed. In that
        // case currentVersion is empty and the name and version from the extras are shown instead.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(appPackage, 0);
            alreadyInstalled = true;
            currentVersion = packageInfo.versionName;
            appVersion = currentVersion;
            appName = getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            alreadyInstalled = false;
            currentVersion = "";
        }

        // The icon extra is Base64 image data. If the bytes are not a decodable image,
        // decodeByteArray returns null and the ImageView is simply cleared.
        if (appIcon != null && !appIcon.isEmpty()) {
            byte[] iconData = Base64.decode(appIcon, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            ((ImageView) findViewById(R.id.imgApp)).setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.textAppName)).setText(appName);
        ((TextView) findViewById(R.id.textAppVersion)).setText(appVersion);
        ((TextView) findViewById(R.id.textAppDescription)).setText(inputData.getString("APP_DESCRIPTION"));

        Releases currentReleases = ((DroidApplication) getApplication()).getCurrentReleases();
        // Releases of every product whose name equals the package are appended in catalogue order,
        // so two such products would contribute one combined list.
        if (currentReleases != null && currentReleases.Products != null) {
            for (Product product : currentReleases.Products) {
                if (product.ProductName.equals(appPackage)) releases.addAll(product.Releases);
            }
        }

        ListView listRelease = findViewById(R.id.listRelease);
        // currentVersion is empty and alreadyInstalled false when the package is absent on the
        // device.
        listRelease.setAdapter(new ListNewAppAdapter(this, R.layout.list_new_app_item, releases, currentVersion, alreadyInstalled));
        listRelease.setOnItemClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Release release = releases.get(position);
        Timber.tag(TAG).d("DOWNLOAD %s %s", appPackage, release.Release);

        View vDialog = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        progressBar = vDialog.findViewById(R.id.progressBar);
        progresStatus = vDialog.findViewById(R.id.progressStatus);
        progressStatusPercent = vDialog.findViewById(R.id.progressStatusPercent);

        // The task is created before the dialog so the cancel button can capture it. cancel(true)
        // makes isCancelled() true and interrupts the thread. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so neither the failure toast nor the installer
        // follows. The button's own dismissal closes the dialog.
        DownloadAPK downloadTask = new DownloadAPK();
        progressDialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle(String.format("Download versione %s", release.Release))
                .setView(vDialog)
                .setNegativeButton("Annulla Download", (dialog, which) -> downloadTask.cancel(true))
                .show();
        // Back and outside taps are ignored, so the dialog closes only through its button or
        // through onPostExecute.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        theme.getDialogDivider(progressDialog, this);

        downloadTask.execute(release.Url);
    }

    /**
     * Takes the download URL, reports progress as bytes read so far plus the total length, and
     * returns the saved file, or null on failure.
     */
    private class DownloadAPK extends AsyncTask<String, Long, File> {
        @Override
        protected File doInBackground(String... fileUrl) {
            Request request = new Request.Builder().url(fileUrl[0]).build();
            // The name is fixed per package, so a new download of the same app overwrites the
            // earlier file.
            File outputFile = new File(getExternalFilesDir(null), appPackage + ".apk");
            // try-with-resources closes output, stream, body and response in reverse order, on the
            // early returns as well as on exceptions.
            try (Response response = new OkHttpClient().newCall(request).execute();
                 ResponseBody body = response.body();
                 InputStream in = body.byteStream();
                 OutputStream output = new FileOutputStream(outputFile)) {
                // A non-2xx status returns null, which onPostExecute turns into the failure toast.
                if (!response.isSuccessful()) return null;
                byte[] data = new byte[1024 * 4];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1) {
                    // The cancel flag is checked once per 4 KB chunk, so a cancel takes effect at
                    // the next chunk read.
                    if (isCancelled()) return null;
                    output.write(data, 0, count);
                    total += count;
                    // contentLength() is -1 when the server sends no length; onProgressUpdate
                    // handles that case.
                    publishProgress(total, body.contentLength());
                }
                return outputFile;
            } catch (Exception e) {
                Timber.tag(TAG).d("DOWNLOAD ERROR %s", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Multiplying before dividing keeps integer precision, and long arithmetic avoids
            // overflow. For example, 2,097,152 of 8,388,608 bytes gives 25. An unknown length of
            // -1 or a length of 0 shows 0%.
            int percent = values[1] > 0 ? (int) (values[0] * 100 / values[1]) : 0;
            // Bytes to mebibytes: 3,145,728 / 1,048,576 shows "3.00 MB". The default-locale format
            // may print a comma as the decimal separator.
            progresStatus.setText(String.format("%.2f MB", values[0] / Math.pow(1024, 2)));
            progressStatusPercent.setText(String.format("%d%%", percent));
            progressBar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(File file) {
            // The reference is cleared so a finished download leaves no stale dialog behind.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Null here means an HTTP error or an exception during the download. A cancelled task
            // does not reach this method.
            if (file == null) {
                IesToast.ShowIesToast(UpdateApp.this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
                return;
            }

            // The authority must match the FileProvider declared for this app, or getUriForFile
            // throws.
            Uri apk_uri = FileProvider.getUriForFile(UpdateApp.this, "it.ies.appmanager.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setData(apk_uri);
            // Without this read grant the installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }
}
