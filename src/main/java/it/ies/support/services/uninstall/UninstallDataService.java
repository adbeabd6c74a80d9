/*
 * Runs as a foreground service that wipes this app's stored login data and local database files,
 * then hands over to a subclass for the rest of the uninstall. onCreate posts the foreground
 * notification, loads the stored license JSON into licenseResponse, builds restoreUtils and calls
 * initService. Each onStartCommand calls initData, which revokes the license, blanks the
 * credential preferences, deletes database files and then calls startUninstall. Subclasses call
 * doneUninstallCreation to broadcast a DONE_UNINSTALL status.
 */
package it.ies.support.services.uninstall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import it.ies.support.R;
import it.ies.support.gps.bbox.Comunicator;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.restore.RestoreUtils;

import java.io.File;

import org.acra.ACRA;

public abstract class UninstallDataService extends Service {

    /**
     * Parsed in onCreate from the BBOX_LICENSE preference before initService runs; it is null when
     * no license JSON is stored, since Gson returns null for null input.
     */
    protected JsonLicenseResponse licenseResponse;
    protected RestoreUtils restoreUtils;

    private Intent batteryStatus;
    private float totalDistance;
    private Location prevPosition;

    /**
     * Used as the notification channel ID, so the channel created in startNotificationChannel and
     * the notification built in buildForegroundNotification match.
     */
    private static final String AUTHORITY = "ies.services.restore.provider";

    private long startTime;
    private boolean realodComunicator;

    private static final String TAG = "UNINSTALL_SERVICE";
    private String mDescription;
    private boolean gpsOff;
    private long startOff;
    private boolean firstTimeGPSOff;
    private boolean isACar;
    private Location lastSentPosition;
    private JsonLicenseResponse license;

    private SharedPreferences sharedPref;

    private Location latestPosition;

    private static int FOREGROUND_ID = 5338;



    private Thread currentThread;

    private boolean isInPause;

    private String servicePort;

    private Notification notification;
    private static  int  NOTIFY_ID=5731;

    private String mImei;
    private String serviceIp;
    private Comunicator comunicator;
    private final UninstallDataService mContext;
    private Criteria criteria;


    /**
     * Subclass hook run at the end of onCreate, after licenseResponse and restoreUtils are set, so
     * implementations can use both.
     */
    public abstract void initService();


    public UninstallDataService() {
        Log.d(TAG, "SERVICE_INIT");
        this.mContext=UninstallDataService.this;
    }


    @Override
    public void onCreate() {


        // On Android O and later the channel must exist before a notification posted on it can
        // start the foreground state, so that path creates the channel first; both paths end in
        // startForeground with NOTIFY_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startNotificationChannel();
        }else{
            notification= buildForegroundNotification();
            startForeground(NOTIFY_ID,notification);
        }


        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        String license_json=sharedPref.getString("BBOX_LICENSE",null);
        licenseResponse=new Gson().fromJson(license_json,JsonLicenseResponse.class);
        restoreUtils=new RestoreUtils(this,null,null,licenseResponse);
        initService();



    }


    /**
     * Subclass hook called from initData on every start command, after credentials and .db files
     * have already been wiped.
     */
    public abstract void startUninstall();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "START_COMMAND "+startId);


        boolean initOk = initData();
        SharedPreferences spref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        if (!initOk) {

            Log.d(TAG, "NO_INTENT");
            Exception e = new Exception("NO_INTENT");
            ACRA.getErrorReporter().handleSilentException(e);
            selfDestruct();
            return START_NOT_STICKY;
        }




        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and so repeats the wipe and startUninstall.
        return START_STICKY;
    }


    /**
     * The Handler posts to the thread that created it, the main thread for onStartCommand, so the
     * toast and stopSelf run there one second later.
     */
    private void selfDestruct() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(() -> {

            String message="Tracker avviato senza informazioni di licenza";
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            stopSelf();


        }, 1000);
    }

    private boolean initData() {


        boolean ok = true;
        cleanAndDeleteAll();
        startUninstall();

        return ok;

    }




    private void cleanAndDeleteAll(){

        // Runs before the editor blanks the keys: revokeLicense reads IES_USER and IES_PASSWORD at
        // once and only the network-free thread start is deferred, so it captures the stored
        // values.
        revokeLicense();
        SharedPreferences.Editor editor = sharedPref.edit();

        // Keys are overwritten with empty strings rather than removed, so later getString calls
        // return "" instead of their default values.
        editor.putString("IES_USER","").putString("IES_PASSWORD","").putString("IES_DEVICENAME","")
                .putString("IES_LICENZA","").putString("LOGIN_USER_INFO","").apply();
        eraseAllDBS();


    }

    public void eraseAllDBS() {

         File file;
         File folder;

        folder = getExternalFilesDir(null);
        String p = folder.getAbsolutePath();

        file = new File(p);
        File[] listFile;

        listFile = file.listFiles();
        Log.d("Files", "Size: "+ listFile.length);

        // Only the top level of the external files folder is scanned, and the match uses contains,
        // so a name such as track.db-journal is deleted along with track.db; delete results are
        // not checked.
        for(File item : listFile){

            Log.d("Files", "FileName:" + item.getName());
            String nameFile = item.getName();

            if (nameFile.contains(".db")){

                Log.d(TAG,"Deleteing "+nameFile);
                File deletingFile=new File(file,nameFile);
                deletingFile.delete();

            }

        }



    }


    private void revokeLicense(){


        String user=sharedPref.getString("IES_USER","");
        String password=sharedPref.getString("IES_PASSWORD","");

        Checker checker=new Checker(this);

        // The uncheck runs on its own thread, so onStartCommand does not wait for it; any
        // exception is only logged and the wipe goes on regardless.
        new Thread(()->{

            try {

                checker.doUnCheck(user,password);

            } catch (Exception e) {
                Log.d(TAG,"UNCHEK ERRROR "+e.getMessage());
                e.printStackTrace();
            }
        }).start();


    }

    private void sendBroadCast(String status){
        Intent intent =new Intent();
        intent.setAction("it.ies.appmanager.UNINSTALL_INFO");
        intent.putExtra("STATUS",status);
        // Adds this app's package name, so a receiver of the UNINSTALL_INFO action can tell which
        // app sent the status.
        intent.putExtra("FROM",getApplicationInfo().packageName);

        this.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Il servizio non supporta il binding.

        return null;
    }

    private void startNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_MIN;
        // Create the channel object with the unique ID AUTHORITY
        NotificationChannel channel = new NotificationChannel(AUTHORITY, "IES Disintallazione App Service", importance);
        // Configure the notification channel.
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        notification= buildForegroundNotification();
        startForeground(NOTIFY_ID,notification);
    }

    private  Notification buildForegroundNotification() {

                String channelId = AUTHORITY;
                final String applicationName = (String) getApplicationContext().getPackageManager()
                        .getApplicationLabel(getApplicationInfo());

                NotificationCompat.Builder b=new NotificationCompat.Builder(this,channelId);

                b.setOngoing(true)
                        .setSmallIcon(R.drawable.icon_menu_allineamento_dati)
                        .setContentTitle(applicationName)
                        .setContentText("Disinstallazione in corso...")
                        .setShowWhen(false)
                        .setColor(getResources().getColor(R.color.IesDarkGreen))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_SERVICE);

                return(b.build());
    }

    /**
     * Subclasses call this when their uninstall work is finished; it reports DONE_UNINSTALL
     * through sendBroadCast.
     */
    protected void doneUninstallCreation(){
        Log.d(TAG,"DONE UNINSTALL PROCEDURE");
        sendBroadCast("DONE_UNINSTALL");
    }


}
