/*
 * Shows the extra-features menu. Each entry gets a string tag and this activity as its click
 * listener, and onClick dispatches on the tag to open the feature's screen or show an
 * "unavailable" toast. Availability comes from module flags in the license held by
 * DroidApplication, read once in onCreate. Entries whose module is off are disabled, the GPS slide
 * simply mirrors its module, and kiosk settings ask for the admin PIN unless the license has the
 * Admin module.
 */
package it.ies.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.appmanager.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.license.Hardware;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.IesAskPassword;

/**
 * File: IesExtraSettingActivity
 * Descrizione: pagina che gestisce le funzioni Extra
 */

public class IesExtraSettingActivity extends AppCompatActivity implements View.OnClickListener,IesSlide.iesSlideInterface {

    /**
     * Its state is set only from the license in checkGPS, never by the user's tap.
     */
    private IesSlide gpsSwitch;
    private SharedPreferences sharedPref;
    private JsonLicenseResponse license;
    private IesThemeInfo theme;
    /**
     * Kept as a field so checkPasswordBoxInfo can add the admin icon to it.
     */
    private IesMore kisoko;
    /**
     * PIN that IesAskPassword checks before kiosk settings open; filled in by
     * checkPasswordBoxInfo.
     */
    private String adminPassword;
    private boolean isAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_extra_setting);


        // Without an action bar onCreate stops here, so no entry gets a tag or a listener.
        if(getSupportActionBar()==null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Funzioni Extra");
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        DroidApplication myApp = (DroidApplication) getApplication();
        license = myApp.getCurrentLicense();

        gpsSwitch = findViewById(R.id.gpsSlide);
        gpsSwitch.setTag("GPS");
        gpsSwitch.setOnClickListener(this);

        IesMore shake = findViewById(R.id.shakeSlide);
        shake.setTag("SHAKE");
        shake.setOnClickListener(this);

        IesMore smsForward = findViewById(R.id.smsForward);
        smsForward.setTag("SMS");
        smsForward.setOnClickListener(this);

        IesMore fall = findViewById(R.id.fallSlide);
        fall.setTag("FALL");
        fall.setOnClickListener(this);

        IesMore sbb = findViewById(R.id.switchButton);
        sbb.setTag("SWITCH");
        sbb.setOnClickListener(this);

        kisoko = findViewById(R.id.morePeriferiche);
        kisoko.setTag("KIOSKO");
        kisoko.setOnClickListener(this);

        IesMore peri = findViewById(R.id.moreHardware);
        peri.setTag("HARDWARE");
        peri.setOnClickListener(this);

        // Shake is also disabled when no license is loaded; the other three are disabled only when
        // a license is present and lacks the module. Clicks check the module again either way.
        if(license == null || !license.IsModuleEnable("Shake",false)) shake.setDisabled(true);
        if(license != null && !license.IsModuleEnable("uomo_a_terra",false)) fall.setDisabled(true);
        if(license != null && !license.IsModuleEnable("SMS_Forward",false)) smsForward.setDisabled(true);
        if(license != null && !license.IsModuleEnable("SwitchButton",false)) sbb.setDisabled(true);
        // Must run after kisoko is bound, since it may set the admin icon on it.
        checkPasswordBoxInfo();

        theme = new IesThemeInfo(R.style.IesDialogTheme,R.color.MessageBox, -1,-1,"");
        checkGPS(license, false);
    }

    /**
     * force is true only for a user tap, which adds a toast. Either way the slide ends in the
     * license's state: on when Android_GPS_Tracking is enabled, otherwise off and disabled.
     */
    private void checkGPS(JsonLicenseResponse license ,boolean force){
        if (license.IsModuleEnable("Android_GPS_Tracking",false)) {
            if (force) IesToast.ShowIesToast(this,"Disabilitazione non possibile",Toast.LENGTH_SHORT).show();
            gpsSwitch.setSlideStatus(true);
        } else {
            gpsSwitch.setSlideStatus(false);
            gpsSwitch.setDisabled(true);
            if(force) IesToast.ShowIesToast(this,"Funzionalità disabilitata",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {

        // The tags are set in onCreate; the checks below are separate ifs, but each tag matches
        // exactly one of them.
        String tag = (String) view.getTag();

        if(tag.equals("GPS")){
            checkGPS(license,true);
        }
        if(tag.equals("HARDWARE")){
            Intent intent = new Intent(IesExtraSettingActivity.this, Hardware.class);
            startActivity(intent);
        }
        if(tag.equals("SMS")){
           if(license != null && license.IsModuleEnable("SMS_Forward",false)) {
               Intent intent = new Intent(IesExtraSettingActivity.this, SMSActivity.class);
               startActivity(intent);
           }
           else {
               IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
           }
        }

        if(tag.equals("SHAKE")){
            if(license != null && license.IsModuleEnable("Shake",false)){
                Intent intent = new Intent(IesExtraSettingActivity.this, ShakeActivity.class);
                startActivity(intent);
            }else{
                //Disabilito
                sharedPref.edit().putBoolean("LETTORE_SHAKE_ENABLED", false).commit();
                IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
            }
        }
        if(tag.equals("FALL")){
          if(license != null && license.IsModuleEnable("uomo_a_terra",false))
          {
              Intent intent = new Intent(IesExtraSettingActivity.this, FallActivity.class);
              startActivity(intent);
          }
          else
              IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
        }
        if(tag.equals("SWITCH")){
           if(license != null && license.IsModuleEnable("SwitchButton",false)) {
               Intent intent = new Intent(IesExtraSettingActivity.this, SwitchActivity.class);
               startActivity(intent);
           }
           else {
               IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
           }
        }

        if(tag.equals("KIOSKO")){
            if(license != null && license.IsModuleEnable("Kiosko",false)){
                // Admins go straight in; other users must type the PIN, and openKioskoSetting runs
                // only after a correct entry.
                if(!isAdmin){
                    IesAskPassword t = new IesAskPassword(adminPassword, theme);
                    t.setOnCorrectPassword(this::openKioskoSetting);
                    t.show(IesExtraSettingActivity.this);
                }else{
                    openKioskoSetting();
                }
            }else{
               IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Required by the slide interface, but it does nothing; the GPS slide is driven by checkGPS.
     */
    @Override
    public void slideMoved(Boolean status) {
    }

    /**
     * Checks Kiosko again, since it also runs as the password callback.
     */
    private void openKioskoSetting(){
        if(license != null && license.IsModuleEnable("Kiosko",false)){
            Intent intent = new Intent(IesExtraSettingActivity.this, IesKioskoSettings.class);
            startActivity(intent);
        }else{
            IesToast.ShowIesToast(IesExtraSettingActivity.this,"Funzionalità non disponibile",Toast.LENGTH_SHORT).show();
        }
    }

    private void checkPasswordBoxInfo() {
        // Admin rights come from the Admin module flag. The PIN comes from the license's ADMIN_PIN
        // custom data and falls back to a fixed default when it is null or empty.
        isAdmin = license.IsModuleEnable("Admin", false);

        adminPassword =  license.GetCustomData("ADMIN_PIN");

        if(adminPassword == null || adminPassword.isEmpty())
            adminPassword = "0000";

        // For users without admin rights, the admin icon marks the kiosk entry as PIN-protected.
        if(!isAdmin) kisoko.setAdminIcon(true);
    }
}
