/*
 * Shows the two tap types, single and long, for one hardware key. The key id arrives in the
 * KEY_TAKED extra and is matched against Utils.getAvailableKeys for the device model to get its
 * description. Choosing a row opens AzioneTastiActivity with the key id and SHORT or LONG.
 */
package it.ies.appmanager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import it.ies.appmanager.adapters.TapAdapter;
import it.ies.support.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

public class TastiActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = "TASTI_ACTIVITY";
    private String keyId;
    private JsonElement keyInfo;
    private ListView listAPP;

    TextView textAppName, textAppVersion;
    ImageView imgApp;
    String appPackage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasti);

        // Both early returns leave the views unset and the key unresolved.
        if (getSupportActionBar() == null) {
            return;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Azioni Disponibili");
        }

        Bundle extra = getIntent().getExtras();
        if (extra == null) {
            return;
        }

        keyId = extra.getString("KEY_TAKED");
        // Guava's Iterables.find throws NoSuchElementException when no entry's "key" equals the
        // given id.
        keyInfo = Iterables.find(Utils.getAvailableKeys(Build.MODEL), element -> element.getAsJsonObject().get("key").getAsString().equals(keyId));

        Timber.tag(TAG).d(appPackage);
        imgApp = findViewById(R.id.imgApp);
        textAppName = findViewById(R.id.textAppName);
        textAppVersion = findViewById(R.id.textAppVersion);
        listAPP = findViewById(R.id.listAPP);
        textAppName.setText(keyInfo.getAsJsonObject().get("description").getAsString());
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        initData();
    }
    /**
     * The list adapter is rebuilt on every resume, and the row order here defines the positions
     * that onItemClick maps.
     */
    private void initData() {
        ArrayList<String> keyActions = Lists.newArrayList("Tap Singolo", "Tap Lungo");

        TapAdapter tapAdapter = new TapAdapter(this, R.layout.single_tap_item, keyActions);
        listAPP.setAdapter(tapAdapter);
        listAPP.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AzioneTastiActivity.class);
        // Position 0 maps to SHORT, and every other position maps to LONG.
        String tap = position == 0 ? "SHORT" : "LONG";
        intent.putExtra("KEY_TAKED", keyInfo.getAsJsonObject().get("key").getAsString());
        intent.putExtra("KEY_TAP", tap);
        startActivity(intent);

    }
}
