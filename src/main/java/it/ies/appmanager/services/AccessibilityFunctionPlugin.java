/*
 * Turns physical key presses into app launches and runs a floating app switcher, both gated by
 * modules of the current license. In onKeyEvent, each key's first down time is recorded; on
 * release the hold time is classified as LONG or SHORT and used to look up a target app and action
 * in shared preferences, and a launch is followed by optional vibration, tone or speech feedback.
 * When the "SwitchButton" module is on at connection, a timer thread checks a flag every second,
 * adding or removing an overlay window and hiding it while an input method window is present.
 * Overlay changes are posted to the main looper, and mLayout being null means no overlay exists.
 */
package it.ies.appmanager.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import it.ies.appmanager.DroidApplication;
import it.ies.appmanager.R;
import it.ies.support.license.JsonLicenseResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Accessibility service that maps physical key presses to app launches
 * and shows a floating app switcher button.
 */
public class AccessibilityFunctionPlugin extends AccessibilityService
        implements View.OnClickListener {

    private final String TAG = "AccessKeyDetector";

    /**
     * Only one speech engine is kept: checkFeedBackInfo shuts down the previous one before
     * creating another, and onDestroy releases the last.
     */
    private TextToSpeech textToSpeech;

    /**
     * Maps a key code to the event time of its first ACTION_DOWN, which is read back on ACTION_UP
     * to measure how long the key was held.
     */
    HashMap<Integer, Long> histories = new HashMap<>();

    private SoftKeyboardController softKeyboardController;

    FrameLayout mLayout;

    /**
     * Holds the rows of the switcher list; rows are filled in onClick and hidden in hideAll.
     */
    private LinearLayout iesAppList;

    /**
     * Filled from the application in onServiceConnected, or from license.json when the application
     * has none.
     */
    JsonLicenseResponse license;

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        JsonLicenseResponse currentLicense = ((DroidApplication) getApplication()).getCurrentLicense();
        if (currentLicense != null) {

            if (currentLicense.IsModuleEnable("Tasti Rapidi", false))
            {

                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // Only the first ACTION_DOWN stores the time; key repeats leave it, so the
                    // duration counts from the initial down event for that key code.
                    histories.put(event.getKeyCode(), event.getEventTime());
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Long longPressDownTime = histories.get(event.getKeyCode());

                    // Current time - time that the key has been pressed
                    if (longPressDownTime == null)
                    {
                        // A release with no recorded press, for example a key pressed before the
                        // service connected, launches nothing and reports the key as not handled.
                        return false;
                    }
                    long duration = event.getEventTime() - longPressDownTime;
                    Timber.tag(TAG).d("Duration %s", duration);
                    Timber.tag(TAG).d("IS longo press %s", event.isLongPress());

                    // Example: down at 1000 ms and up at 1700 ms gives 700, so LONG; exactly 500
                    // ms still counts as SHORT.
                    if (duration > 500L) {
                        checkIfAction(event, "LONG");

                    } else {
                        checkIfAction(event, "SHORT");
                    }
                }
            }
        }
        Timber.tag(TAG).d("Key pressed via accessibility is: %s", event.getKeyCode());
        // The event goes on to the base implementation whether or not an app was launched.
        return super.onKeyEvent(event);
    }

    /**
     * Builds the preference keys "<keyCode>_<pressType>_APP" and "_ACTION" (for example
     * "24_LONG_APP"), and launches only when both are set to something other than "NONE".
     */
    private void checkIfAction(KeyEvent event, String pressType) {
        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.user_data),
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Check if in preferences there is some action
        String appKey = String.format("%d_%s_APP", event.getKeyCode(), pressType);
        String appActionKey = String.format("%d_%s_ACTION", event.getKeyCode(), pressType);
        // IF Application specified it starts
        String appName = sharedPrefs.getString(appKey, "NONE");
        String appAction = sharedPrefs.getString(appActionKey, "NONE");
        if (!appName.equals("NONE") && !appAction.equals("NONE")) {

            Intent appIntent = getPackageManager().getLaunchIntentForPackage(appName);
            if (appIntent == null) {
                Timber.tag(TAG).d("APP NOT FOUND %s", appName);
                return;
            }
            // Start the app in a fresh task, passing the configured action
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The target app receives "ACTION_" plus the stored action, e.g. "ACTION_OPEN" for a
            // stored "OPEN".
            appIntent.putExtra("COME_FROM", String.format("ACTION_%s", appAction));
            Timber.tag(TAG).d("START INTENT %s", appName);
            startActivity(appIntent);

            // Feedback is given only after a launch has been started; a missing app or an unset
            // mapping returns earlier and gives none.
            checkFeedBackInfo(String.valueOf(event.getKeyCode()), pressType);
        }
    }

    /**
     * Reads the feedback settings stored for the same key and press type: "VIBRO" set to "YES"
     * vibrates for 500 ms, "SUONO" chooses a tone ("1", "2" or "3") or speech ("testo"), and any
     * other value gives no sound.
     */
    private void checkFeedBackInfo(String keyCode, String pressType) {
        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.user_data),
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String vibroKey = String.format("%s_%s_%s", keyCode, pressType, "VIBRO");
        String soundKey = String.format("%s_%s_%s", keyCode, pressType, "SUONO");
        String vibro = sharedPrefs.getString(vibroKey, "NONE");
        String sound = sharedPrefs.getString(soundKey, "NONE");
        if (vibro.equals("YES")) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // VibrationEffect exists only from API 26; older devices use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(500);
            }
        }

        if (sound.equals("1") || sound.equals("2") || sound.equals("3")) {
            int correctSound = Integer.parseInt(sound);
            // Tones play on the alarm stream at volume 100, lasting 300, 600 or 900 ms for choices
            // 1, 2 and 3.
            ToneGenerator g = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            if (correctSound == 1) {
                g.startTone(24, 300);
            }
            if (correctSound == 2) {
                g.startTone(28, 600);
            }
            if (correctSound == 3) {
                g.startTone(87, 900);
            }
        }

        if (sound.equals("testo")) {
            String vibroKeyText = String.format("%s_%s_%s", keyCode, pressType, "TESTO_SUONO");
            // When no text is stored for "<keyCode>_<pressType>_TESTO_SUONO", the default phrase
            // is spoken.
            final String text = sharedPrefs.getString(vibroKeyText, "Operazione Eseguita");

            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            // Speaking happens in the init callback because the engine cannot speak until
            // initialisation reports its status.
            textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.ITALY);
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            });
        }
    }

    private AccessibilityFunctionPlugin context;

    private PackageManager packageManager;

    @Override
    protected void onServiceConnected() {
        context = this;
        Timber.tag(TAG).i("Service connected");
        // Check if on app there is a switch to enabled or disabled
        license = ((DroidApplication) getApplication()).getCurrentLicense();
        if (license == null) {
            // Falls back to the saved license file when the application holds no license.
            loadFileLicense();
        }

        if (license != null) {
            // The polling timer is started only if the module is enabled when the service
            // connects; a license obtained later does not start it.
            if (license.IsModuleEnable("SwitchButton", false)) {
                // Start another timer to check if we need to show/hide the button
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkIfButtonMustBeDisable();

                    }
                }, 0, 1000);
            }
        }
    }

    /**
     * Reads license.json from the app's private files directory; a missing file or bad JSON is
     * logged and leaves license unchanged.
     */
    private void loadFileLicense() {
        try {
            File tmpFile = new File("license.json");

            File savedFile = getBaseContext().getFileStreamPath(tmpFile.getName());
            FileInputStream fis = new FileInputStream(savedFile);

            String json = convertStreamToString(fis);
            Gson gson = new Gson();

            license = gson.fromJson(json, JsonLicenseResponse.class);


            fis.close();


        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR");
        }
    }
    /**
     * Joins all lines, each ending in "\n" (including the last), and closes the reader.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Runs on the timer thread every second: it builds the overlay when the
     * "LETTORE_SWITCH_ENABLED" flag is on and removes it when off, and then syncs its visibility
     * with the keyboard.
     */
    private void checkIfButtonMustBeDisable() {

        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.user_data),
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        boolean isEnabled = ((DroidApplication) getApplication()).getIntraInfo(String.format("LETTORE_%s_ENABLED", "SWITCH"));


        if (!isEnabled) {
            // Verify if the view is showing remove it
            if (mLayout != null) {
                removeSwitchView();
            }
        }
        if (isEnabled) {
            // Verify if the view is not showing create it
            if (mLayout == null) {
                buildSwitchUI();
            }
        }

        boolean isKeyboardOpened = isKeyboardOpened();
        checkIfButtonMustMove(isKeyboardOpened);

    }

    private void checkIfButtonMustMove(boolean isKeyboardOpened) {

        // Visibility changes must run on the main thread, so they are posted rather than applied
        // on the timer thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (mLayout != null) {
                    if (isKeyboardOpened) {
                        mLayout.setVisibility(View.GONE);
                    } else {
                        mLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        });

    }

    /**
     * Reports true when any current window is an input method window, i.e. a soft keyboard is
     * shown.
     */
    boolean isKeyboardOpened() {
        List<AccessibilityWindowInfo> windows = getWindows();

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < windows.size(); i++) {

            if (windows.get(i).getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                return true;
            }
        }
        return false;
    }

    private void removeSwitchView() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (mLayout != null) {
                    // Setting mLayout back to null lets the next enabled tick build a new overlay.
                    mWindowManager.removeView(mLayout);
                    mLayout = null;
                }
            }
        });

    }

    private void buildSwitchUI() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the layout is already created we can return here
                if (mLayout != null) {
                    return;
                }

                WindowManager mWindowManager;
                WindowManager.LayoutParams mParams;

                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mLayout = new FrameLayout(context);
                mParams = new WindowManager.LayoutParams();
                // An accessibility overlay lets this service add the window itself; not focusable
                // keeps it from taking key input from the app below.
                mParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                mParams.format = PixelFormat.TRANSLUCENT;
                mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // The button sits in the bottom-start corner while the window wraps its content.
                mParams.gravity = Gravity.START | Gravity.BOTTOM;
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflating with mLayout as root attaches the layout directly to the frame.
                View rootView = inflater.inflate(R.layout.action_bar, mLayout);

                // Inflate buttons on the layout
                final FloatingActionButton startButton = rootView.findViewById(R.id.swipe);
                iesAppList = rootView.findViewById(R.id.iesAppList);

                // Add listener to that button
                startButton.setOnClickListener(context);

                // onClick relies on this field, which is set only once the overlay has been built.
                packageManager = getPackageManager();

                // Any touch that reaches the frame itself, such as a tap outside the list while
                // the window fills the screen, collapses the list and shrinks the window.
                mLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        hideAll();
                        restoreLayoutSize();
                        return true;
                    }
                });

                mWindowManager.addView(mLayout, mParams);
            }
        });

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        AccessibilityNodeInfo node = accessibilityEvent.getSource();
        if (node != null) {
            Timber.tag(TAG).d(node.toString());
        }
        Timber.tag(TAG).d(String.valueOf(accessibilityEvent.getEventType()));

        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Resolves the activity for the package and class that changed window state;
            // getActivityInfo returns null when none is found.
            getActivityInfo(new ComponentName(accessibilityEvent.getPackageName().toString(), accessibilityEvent.getClassName().toString()));
        }

    }

    private ActivityInfo getActivityInfo(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The floating button is told apart by the tag "SWIPE"; the row buttons carry the package
        // name of the app they launch.
        String tag = (String) view.getTag();

        if (tag.equals("SWIPE")) {
            // Visible = View.VISIBLE, Hidden, View.GONE
            if (iesAppList.getVisibility() == View.GONE) {
                List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                // Get from license the Applist

                if (license == null) {
                    loadFileLicense();
                }
                String finalList = "";
                if (license != null) {
                    // AppList is a comma-separated list of package names from the license's custom
                    // data.
                    if (!license.GetCustomData("AppList").equals("")) {
                        finalList = license.GetCustomData("AppList");
                    }
                }
                Timber.tag("KIOSKO").d(finalList);
                // An empty list splits into a single empty string: "" gives [""], so every package
                // containing "it.ies" is accepted; "a.b,c.d" instead accepts exactly those two
                // packages.
                List<String> listCodes = Arrays.asList(finalList.split(","));
                // Without a configured list, fall back to the ies apps
                Iterable<ApplicationInfo> validApps = Iterables.filter(apps, appInfo -> {
                    if (listCodes.size() == 1) {
                        if (listCodes.get(0).equals("")) {
                            return appInfo.packageName.contains("it.ies");
                        }
                    }
                    return listCodes.contains(appInfo.packageName);
                });

                int countApp = 0;
                for (ApplicationInfo appInfo : validApps) {
                    // Take max 5 apps
                    if (countApp > 4) {
                        continue;
                    }
                    Timber.tag(TAG).d("CHECK APP " + appInfo.packageName);
                    // Each row is expected to be a LinearLayout with the ImageButton as child 0
                    // and the label as child 1.
                    LinearLayout listView = (LinearLayout) iesAppList.getChildAt(countApp);
                    ImageButton imageView = (ImageButton) listView.getChildAt(0);
                    TextView textView = (TextView) listView.getChildAt(1);

                    imageView.setTag(appInfo.packageName);
                    imageView.setOnClickListener(context);

                    try {
                        Drawable appIcon = packageManager.getApplicationIcon(appInfo.packageName);
                        appInfo = packageManager.getApplicationInfo(appInfo.packageName, 0);
                        String applicationName = (String) packageManager.getApplicationLabel(appInfo);
                        Timber.tag(TAG).d("ICON FOUND");

                        imageView.setImageDrawable(appIcon);
                        listView.setVisibility(View.VISIBLE);
                        textView.setText(applicationName);
                    } catch (PackageManager.NameNotFoundException ignored) {

                    }

                    countApp++;
                }
                iesAppList.setVisibility(View.VISIBLE);
                Timber.tag(TAG).d("SHOW APP LIST");
                // The window is expanded so the list has room and touches outside it reach the
                // frame's touch listener.
                increaseWindowSize();
            } else {
                hideAll();
            }


        } else {
            // Start that app
            Timber.tag(TAG).d("RUN %s", tag);
            openApp(tag);
        }
    }

    private void increaseWindowSize() {
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mLayout.getLayoutParams();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        mWindowManager.updateViewLayout(mLayout, params);
    }

    private void restoreLayoutSize() {
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mLayout.getLayoutParams();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mWindowManager.updateViewLayout(mLayout, params);
    }


    /**
     * Hides the list and all five rows, so the next opening shows only the rows it fills again.
     */
    private void hideAll() {
        iesAppList.setVisibility(View.GONE);
        // Reset visibility to gone to all views
        for (int i = 0; i < 5; i++) {
            View listView = iesAppList.getChildAt(i);
            listView.setVisibility(View.GONE);
        }
        Timber.tag(TAG).d("HIDE APP LIST");
    }

    private void openApp(String packageName) {
        PackageManager packageManager = getPackageManager();

        // Launch activity
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Timber.tag(TAG).d("APP NOT FOUND %s", packageName);
            return;
        }
        // Starting an activity from a service requires a new task; unlike key-triggered launches,
        // the target task is not cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
