/*
 * Lets the user configure the kiosk: toggle the info widget, edit its title, pick a background
 * image, open the kiosk app list, and download and install the kiosk APK. All settings live in one
 * private SharedPreferences file, and compileInfo redraws the slide from the stored flag after
 * each change. Every tap goes through one onClick that dispatches on the String tags set in
 * onCreate. For the download, StartKioskoDownload shows a progress dialog and starts downloadAPK,
 * whose background step fetches the URL with OkHttp and streams it into app.apk through
 * downloadFile; onPostExecute then hands that file to the package installer.
 */
package it.ies.appmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import it.ies.appmanager.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

public class IesKioskoSettings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the gallery picker; onActivityResult handles a result only when it carries
     * this code.
     */
    private static final int RESULT_LOAD_IMAGE = 1256;

    private static final String TAG = "KioskoSETTING";

    private TextView textAppDescription;
    private String appDescription;

    private boolean alreadyInstalled;
    /**
     * Set by the dialog's cancel button and checked by downloadFile on every chunk read;
     * StartKioskoDownload clears it before each new run.
     */
    private boolean abortDownload;

    private String appIcon;

    /**
     * Holds KIOSKO_INFO_ENABLED, KIOSKO_INFO_TITLE and KIOSKO_BACKGROUND; all writes use commit,
     * so they are stored before the next line runs.
     */
    private SharedPreferences sharedPref;

    private IesSlide infoSlide;

    private IesThemeInfo theme;

    //DIALOGS
    private AlertDialog progressDialog;

    //DOWNLOAD TASK
    private AsyncTask<String, String, File> downloadTask;

    //PROGRESS STATE
    private TextView progresStatus;
    /**
     * These views are looked up again from each newly inflated progress dialog; the background
     * thread touches them only through runOnUiThread.
     */
    private TextView progressStatusPercent;

    //PROGRESS BAR
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_kiosko_settings);

        //check if Support Action Bar is not null
        if (getSupportActionBar() == null) {
            // Without an action bar the method returns here, so no listener is wired, the
            // preferences are not loaded and compileInfo never runs.
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Impostazioni Kiosko");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        IesMore moreKioskoApp = findViewById(R.id.moreKioskoApp);
        moreKioskoApp.setTag("KIOSKO_APP");
        moreKioskoApp.setOnClickListener(this);

        IesMore moreInstallKiosko = findViewById(R.id.moreInstallKiosko);
        moreInstallKiosko.setTag("UPDATE_KIOSKO_APP");
        moreInstallKiosko.setOnClickListener(this);

        infoSlide = findViewById(R.id.infoSlide);
        infoSlide.setTag("SLIDE_INFO");
        infoSlide.setOnClickListener(this);

        IesMore moreKioskoTitle = findViewById(R.id.moreKioskoTitle);
        moreKioskoTitle.setTag("KIOSKO_TITLE");
        moreKioskoTitle.setOnClickListener(this);

        IesMore moreKioskoBackground = findViewById(R.id.moreBackground);
        moreKioskoBackground.setTag("KIOSKO_BACKGROUND");
        moreKioskoBackground.setOnClickListener(this);

        // Supplies the dialog style and the divider styling that getDialogDivider applies after
        // each dialog is shown.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        compileInfo();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores the slide's current checked state again each time the screen comes back to the
        // foreground.
        sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED", infoSlide.isChecked()).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void compileInfo() {
        // A missing key counts as enabled, so on first launch the slide shows as on.
        boolean InfoEnabled = sharedPref.getBoolean("KIOSKO_INFO_ENABLED", true);
        infoSlide.setSlideStatus(InfoEnabled);
        if (InfoEnabled) {
            infoSlide.setDescription("Widget Informazioni abilitato");
        } else {
            infoSlide.setDescription("Widget Informazioni disabilitato");
        }
    }

    private void askForNewName() {

        // The dialog is pre-filled with the stored title, or with empty text when none has been
        // saved yet.
        String TitleValue = sharedPref.getString("KIOSKO_INFO_TITLE", "");

        //SET THE INPUT VALUE WITH CURRENT STORED VALUE
        final EditText input = new EditText(this);
        input.setText(TitleValue);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        builder.setTitle("Cambia titolo")
                .setView(input)
                .setCancelable(true)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> writeNewName(input.getText().toString()));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        theme.getDialogDivider(alertDialog, this);
    }

    private void writeNewName(String newName) {
        sharedPref.edit().putString("KIOSKO_INFO_TITLE", newName).commit();
        compileInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {

            // data.getData() returns the content URI for the selected Image
            Uri selectedImage = data.getData();

            // The file path is stored rather than the content URI, so a pick that yields no path
            // leaves the old background in place.
            String imagePath = getRealPathFromURI(selectedImage);
            if (imagePath == null) {
                IesToast.ShowIesToast(IesKioskoSettings.this, "Impossibile leggere l'immagine selezionata", Toast.LENGTH_LONG).show();
            } else {
                sharedPref.edit().putString("KIOSKO_BACKGROUND", imagePath).commit();

                IesToast.ShowIesToast(IesKioskoSettings.this, "Sfondo aggiornato con successo", Toast.LENGTH_LONG).show();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRealPathFromURI(Uri contentUri) {
        // Queries only the DATA column; loadInBackground is called directly, so the query runs on
        // the calling thread.
        String[] proj = {MediaStore.Images.Media.DATA};
        @SuppressLint("Recycle") Cursor cursor = new CursorLoader(this, contentUri, proj, null, null, null).loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // Returns null if the provider has no DATA column (index -1) or the cursor holds no rows.
        String path = (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    @Override
    public void onClick(View view) {

        // Each tag is tested on its own, but since the tags set in onCreate differ, at most one
        // branch runs per tap.
        String tag = (String) view.getTag();

        if (tag.equals("SLIDE_INFO")) {
            // Stores the slide's checked state, then compileInfo rereads it to update the
            // description.
            sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED", infoSlide.isChecked()).commit();
            compileInfo();
        }

        if (tag.equals("KIOSKO_APP")) {
            Intent kioskoApps = new Intent(this, IesKioskoApps.class);
            startActivity(kioskoApps);
        }

        if (tag.equals("UPDATE_KIOSKO_APP")) {

            // The APK address comes from the current license's custom data under the key
            // Kiosko-AppURL.
            String apkURI = ((DroidApplication) this.getApplication()).getCurrentLicense().GetCustomData("Kiosko-AppURL");
            StartKioskoDownload(apkURI);
        }

        if (tag.equals("KIOSKO_TITLE")) {
            askForNewName();
        }

        if (tag.equals("KIOSKO_BACKGROUND")) {

            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*"); // Make sure we're getting an image
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);

        }

    }

    private void StartKioskoDownload(String APK_URL) {

        abortDownload = false;
        // Dismisses any earlier dialog and cancels any earlier task before a new one is created,
        // so only one download runs at a time.
        resetDownLoad();

        LayoutInflater inflater = this.getLayoutInflater();
        View vDialog = inflater.inflate(R.layout.download_progress_dialog, null);

        progressBar = vDialog.findViewById(R.id.progressBar);
        progresStatus = vDialog.findViewById(R.id.progressStatus);
        progressStatusPercent = vDialog.findViewById(R.id.progressStatusPercent);

        progressDialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Download Kioski")
                .setView(vDialog)
                .setNegativeButton("Annulla Download", (dialog, which) -> {
                    this.abortDownload = true;
                    resetDownLoad();
                })
                .show();
        // The dialog can be closed only by its button or by onPostExecute.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        theme.getDialogDivider(progressDialog, this);

        Log.d(TAG, "DOWNLOAD URI " + APK_URL);

        downloadTask = new downloadAPK().execute(APK_URL);

    }


    private class downloadAPK extends AsyncTask<String, String, File> {
        @Override
        protected File doInBackground(String... fileUrl) {

            try {
                Log.d(TAG, "DOWNLOAD URI BACKGROUND" + fileUrl[0]);

                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();

                Request request = builder.url(fileUrl[0]).addHeader("Content-Type", "application/json").build();
                Call call = client.newCall(request);

                Response response = call.execute();
                // A non-2xx status closes the response and gives null, which onPostExecute treats
                // as nothing to install.
                if (!response.isSuccessful()) {
                    Timber.tag(TAG).d("DOWNLOAD FAILED %s", response.code());
                    response.close();
                    return null;
                }
                ResponseBody body = response.body();
                return downloadFile(Objects.requireNonNull(body));

            } catch (Exception e) {
                // Any exception, including a missing body, is logged and ends in the null return
                // below.
                Timber.tag(TAG).d(e.getMessage());
            }


            return null;
        }

        @Override
        protected void onPostExecute(File file) {

            Timber.tag(TAG).d("DONE %s", file);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (file != null) {

                // The path is rebuilt here as getExternalFilesDir plus app.apk, the same place
                // downloadFile writes to, instead of using the returned file.
                File publicDir = getExternalFilesDir(null);

                File file_apk = new File(publicDir, "app.apk");

                Uri apk_uri;
                Uri file_uri = Uri.fromFile(file_apk);
                // From API 24 the installer gets a content URI through the fileprovider authority;
                // earlier releases get a plain file URI.
                if (Build.VERSION.SDK_INT >= 24) {
                    apk_uri = FileProvider.getUriForFile(IesKioskoSettings.this, "it.ies.appmanager.fileprovider", file_apk);
                } else {
                    apk_uri = file_uri;
                }

                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setData(apk_uri);
                // Lets the installer read the content URI it receives.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);


            }

        }


    }


    private void resetDownLoad() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

    }

    private File downloadFile(ResponseBody body) throws IOException {
        int count;
        byte[] data = new byte[1024 * 4];

        long fileSize = body.contentLength();

        // Integer division truncates: a 5,767,168-byte (5.5 MB) file shows as 5 MB of total size.
        long fileSizeInMB = fileSize / 1024 / 1024;

        InputStream bis = new BufferedInputStream(body.byteStream(), 1024 * 8);
        File outputFile = new File(getExternalFilesDir(null), "app.apk");
        OutputStream output = new FileOutputStream(outputFile);
        long total = 0;
        long startTime = System.currentTimeMillis();
        int timeCount = 1;

        Timber.tag(TAG).d("FILE SIZE %s", fileSize);

        float maxMB = fileSizeInMB;
        // Copies into an effectively final local so the lambda can capture it; the first label
        // always reads 0.00 of the total.
        long finalTotal = total;

        runOnUiThread(() -> {
            progresStatus.setText(String.format("%.2f/%.2f MB", finalTotal / Math.pow(1024, 2), maxMB));
            progressStatusPercent.setText(String.format("%d%%", 0));
        });


        while ((count = bis.read(data)) != -1) {

            if (this.abortDownload) {
                break;
            }

            total += count;

            // Rounds to whole megabytes, so 2.6 MB downloaded appears as 3.00.
            double RoundTotal = Math.round(total / Math.pow(1024, 2));

            // Percent from bytes: 3,145,728 of 6,291,456 gives 314,572,800 / 6,291,456 = 50.
            int progress_temp = (int) ((total * 100) / fileSize);


            // refresh the progress UI at most every 200 ms
            if (System.currentTimeMillis() - startTime > 200 * timeCount) {

                int finalProgress_temp = progress_temp;

                Timber.tag(TAG).d("PROGRESS %s", progress_temp);
                Timber.tag(TAG).d("PROGRESS SIZE %s", total);

                runOnUiThread(() -> {
                    progresStatus.setText(String.format("%.2f/%.2f MB", (float) RoundTotal, maxMB));
                    progressStatusPercent.setText(String.format("%d%%", finalProgress_temp));
                    progressBar.setProgress(finalProgress_temp);
                });


                timeCount++;
            }

            // The write comes after the abort check, so the chunk read when an abort is seen is
            // not written.
            output.write(data, 0, count);
        }

        output.flush();

        output.close();
        bis.close();

        Timber.tag(TAG).d("END DOWNLOADED");

        // An aborted download returns null but leaves the partly written app.apk on disk.
        if (abortDownload) {
            return null;
        } else {
            return outputFile;
        }

    }


}
