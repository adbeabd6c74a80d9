/*
 * Lists the releases of one app, each with its number, date and description, and chips showing a
 * test build, an available update or the installed version. Each chip is compared with the version
 * string and installed flag given to the constructor. Each getView call sets every chip's
 * visibility explicitly, so recycled rows never keep chips from earlier items.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.ies.appmanager.R;
import it.ies.appmanager.api.Release;

import java.util.List;

public class ListNewAppAdapter extends ArrayAdapter<Release> {
    PackageManager packageManager;
    private final List<Release> listApp;
    private final int resourceLayout;
    private final Context mContext;
    private final String currentVersion;
    private final boolean alreadyInstalled;

    public ListNewAppAdapter(Context context, int resource, List<Release> applicationInfoList, String currentVersion, boolean alreadyInstalled) {
        super(context, resource, applicationInfoList);
        resourceLayout = resource;
        mContext = context;
        packageManager = context.getPackageManager();
        this.currentVersion = currentVersion;
        this.alreadyInstalled = alreadyInstalled;
        listApp = applicationInfoList;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup viewGroup) {

        View view = convertView;

        if (view == null) {
            LayoutInflater mCustomLayoutInflater = LayoutInflater.from(mContext);
            view = mCustomLayoutInflater.inflate(resourceLayout, null);
        }

        Release applicationInfo = listApp.get(position);

        if (applicationInfo != null) {
            TextView textAppName = view.findViewById(R.id.textAppName);
            TextView descriptionText = view.findViewById(R.id.descriptionText);
            TextView textAppVersion = view.findViewById(R.id.textAppVersion);
            TextView debugChip = view.findViewById(R.id.debugChip);
            TextView updateChip = view.findViewById(R.id.updateChip);
            TextView installedChip = view.findViewById(R.id.installedChip);

            // Only a Type exactly equal to "Test" shows the debug chip; the comparison is
            // case-sensitive.
            if (applicationInfo.Type.equals("Test")) {
                debugChip.setVisibility(View.VISIBLE);
            } else {
                debugChip.setVisibility(View.GONE);
            }

            if (applicationInfo.isNewVersion(currentVersion)) {
                updateChip.setVisibility(View.VISIBLE);
            } else {
                updateChip.setVisibility(View.GONE);
            }

            // An installed release equal to the current version shows the installed chip and also
            // hides the update chip, overriding the check above. When alreadyInstalled is false,
            // an equal version shows neither chip.
            if (applicationInfo.isSameVersion(currentVersion) && alreadyInstalled) {
                updateChip.setVisibility(View.GONE);
                installedChip.setVisibility(View.VISIBLE);
            } else {
                installedChip.setVisibility(View.GONE);
            }

            // The release name is used as the row's title, and the date is shown after "del".
            textAppName.setText(applicationInfo.Release);
            textAppVersion.setText(String.format("del %s", applicationInfo.ReleaseDate));

            // A null or empty description is shown as "--" so the row never appears blank.
            descriptionText.setText((applicationInfo.Description == null || applicationInfo.Description.isEmpty()) ? "--" : applicationInfo.Description);
        }

        return view;
    }
}
