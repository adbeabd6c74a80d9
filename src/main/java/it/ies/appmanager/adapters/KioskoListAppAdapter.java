/*
 * Shows installed apps with a checkbox in a grid built on BaseDynamicGridAdapter. Each row reads
 * its label and icon from the PackageManager through the ApplicationInfo of its
 * ApplicationInfoRestore. Toggling a checkbox writes the state back into that same object, which
 * holds the selection between redraws. The list passed in is shared with the base class and kept
 * here for position lookups.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.appmanager.R;
import it.ies.appmanager.components.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

public class KioskoListAppAdapter extends BaseDynamicGridAdapter implements CompoundButton.OnCheckedChangeListener {

    private final List<ApplicationInfoRestore> listApp;
    private final int resourceLayout;
    private final Context mContext;
    PackageManager packageManager;

    public KioskoListAppAdapter(Context context, int resource, List<ApplicationInfoRestore> applicationInfoList) {
        // Hands the list and the value 3 to the dynamic grid base class.
        super(context, applicationInfoList, 3);
        resourceLayout = resource;
        mContext = context;
        packageManager = context.getPackageManager();
        listApp = applicationInfoList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view = convertView;

        if (view == null) {
            LayoutInflater mCustomLayoutInflater = LayoutInflater.from(mContext);
            view = mCustomLayoutInflater.inflate(resourceLayout, null);
        }

        ApplicationInfoRestore applicationInfo = listApp.get(position);

        if (applicationInfo != null) {
            TextView textAppName = view.findViewById(R.id.textAppName);
            ImageView imgApp = view.findViewById(R.id.imgApp);
            CompoundButton checkApp = view.findViewById(R.id.checkApp);
            checkApp.setVisibility(View.VISIBLE);
            // The position tag is set before the listener and setChecked, so the callback fired by
            // setChecked on a recycled view writes the row's own value back to the correct item.
            checkApp.setTag(position);
            checkApp.setOnCheckedChangeListener(this);
            checkApp.setChecked(applicationInfo.getChecked());

            // Needs a non-null applicationInfo, which only the installed-app constructor of
            // ApplicationInfoRestore sets.
            String name = (String) packageManager.getApplicationLabel(applicationInfo.applicationInfo);

            try {
                Drawable icon = packageManager.getApplicationIcon(applicationInfo.applicationInfo.packageName);
                imgApp.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            textAppName.setText(name);
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Reads back the position stored as the tag in getView to find which item to update.
        int position = Integer.parseInt(compoundButton.getTag().toString());
        listApp.get(position).setChecked(compoundButton.isChecked());
    }

}
