/*
 * Lists the hardware keys known for this device model and opens TastiActivity for the one chosen.
 * Utils.getAvailableKeys(Build.MODEL) supplies JSON elements, copied into one list that both the
 * adapter and onItemClick index, so a row's position maps straight to its key.
 */
package it.ies.appmanager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import it.ies.appmanager.adapters.KeyAdapter;
import it.ies.support.utils.Utils;

import java.util.List;

/**
 * The hardware keys of this device model; a key opens TastiActivity to choose its tap type.
 */
public class AppTastiActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<JsonElement> keys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tasti);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Tasti Funzione");

        ((TextView) findViewById(R.id.textDeviceName)).setText("Tasti disponibili");
        ((TextView) findViewById(R.id.textDeviceModel)).setText(String.format("Modello %s", Build.MODEL));

        // Copied once, so adapter rows and click positions stay aligned.
        keys = Lists.newArrayList(Utils.getAvailableKeys(Build.MODEL));
        ListView listKeys = findViewById(R.id.listKeys);
        listKeys.setAdapter(new KeyAdapter(this, R.layout.single_key_item, keys));
        listKeys.setOnItemClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TastiActivity.class);
        // Each element must be a JSON object with a string "key". It is passed as KEY_TAKED, the
        // extra AzioneTastiActivity later builds its preference prefix from.
        intent.putExtra("KEY_TAKED", keys.get(position).getAsJsonObject().get("key").getAsString());
        startActivity(intent);
    }
}
