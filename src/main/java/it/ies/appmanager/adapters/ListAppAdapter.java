/*
 * Shows installed apps and not-yet-installed catalogue products in one list, with their version,
 * update status, progress and an optional selection checkbox. The adapter keeps the full list it
 * was given and a displayed list; filter rebuilds the displayed list from the full one, and
 * setNewList replaces it. getCount, getView and the checkbox callback all read the displayed list,
 * so positions always refer to it. Flags given to the constructor choose what the description line
 * says.
 */
package it.ies.appmanager.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.ies.appmanager.R;
import it.ies.appmanager.api.Release;

import java.util.ArrayList;
import java.util.List;

public class ListAppAdapter extends ArrayAdapter<ApplicationInfoRestore> implements CompoundButton.OnCheckedChangeListener {
    PackageManager packageManager;
    private final int resourceLayout;
    private final Context mContext;
    private final boolean showReleasInfo;
    private final boolean shoowKeyInfo;
    /**
     * The list given to the constructor is never changed here and serves as the source for every
     * filter call.
     */
    private final List<ApplicationInfoRestore> listAppOriginal;
    /**
     * Starts as the same list as listAppOriginal, then becomes a filtered copy or a list passed to
     * setNewList.
     */
    private List<ApplicationInfoRestore> listApp;
    /**
     * One-way switch: showCheckBox turns it on and nothing turns it off.
     */
    private boolean showCheckBox = false;
    private OnListChange mListChange;

    public interface OnListChange {
        void onNewListSize(int size);
    }

    public ListAppAdapter(Context context, int resource, List<ApplicationInfoRestore> applicationInfoList, boolean showReleasInfo, boolean showKeyInfo) {
        super(context, resource, applicationInfoList);
        resourceLayout = resource;
        mContext = context;
        packageManager = context.getPackageManager();
        listAppOriginal = applicationInfoList;
        listApp = listAppOriginal;
        this.showReleasInfo = showReleasInfo;
        this.shoowKeyInfo = showKeyInfo;
    }

    /**
     * Keeps the entries whose package name or app label contains the text, matching
     * case-sensitively; an empty filter keeps every entry because every string contains "". The
     * filter always starts again from the full list, so narrowing from "ab" back to "a" restores
     * the entries dropped before.
     */
    public void filter(String filter) {

        // Iterables.filter is lazy, so copying it into a new list applies the predicate once,
        // here, instead of on each access.
        listApp = Lists.newArrayList(
                Iterables.filter(listAppOriginal, input -> input.applicationInfo.packageName.contains(filter) ||
                        packageManager.getApplicationLabel(input.applicationInfo).toString().contains(filter)));

        notifyDataSetChanged();
    }

    public List<ApplicationInfoRestore> getList() {
        // Returns the displayed list, which is the filtered list after filter has run, not the
        // full one.
        return listApp;
    }

    @Override
    public int getCount() {
        return (listApp != null ? listApp.size() : 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup viewGroup) {

        View view = convertView;

        if (view == null) {
            LayoutInflater mCustomLayoutInflater = LayoutInflater.from(mContext);
            view = mCustomLayoutInflater.inflate(resourceLayout, null);
        }

        ApplicationInfoRestore applicationInfo = listApp.get(position);

        if (applicationInfo != null) {
            TextView textAppName = view.findViewById(R.id.textAppName);
            ShapeableImageView imgApp = view.findViewById(R.id.imgApp);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            TextView progressText = view.findViewById(R.id.progressText);
            TextView descriptionText = view.findViewById(R.id.descriptionText);
            TextView textUpdateIcon = view.findViewById(R.id.textUpdateIcon);

            // Reset on every call because a recycled row may still show the update icon or the red
            // text from a previous item.
            textUpdateIcon.setVisibility(View.GONE);

            CheckBox mCheckBox = view.findViewById(R.id.checkApp);
            // Tag before listener before setChecked, so the callback that setChecked fires on a
            // recycled view writes this item's own state back to this item.
            mCheckBox.setTag(position);
            mCheckBox.setOnCheckedChangeListener(this);
            mCheckBox.setChecked(applicationInfo.getChecked());

            descriptionText.setTextColor(ContextCompat.getColor(getContext(), R.color.IesDarkGray));

            if (showCheckBox) {
                mCheckBox.setVisibility(View.VISIBLE);
            }

            String name;
            // Stays "0.0.0" when the package lookup fails, and that value is what the release
            // comparison below receives.
            String installedVersion = "0.0.0";

            if (!applicationInfo.isNotInstalled()) {
                name = (String) packageManager.getApplicationLabel(applicationInfo.applicationInfo);

                try {
                    PackageInfo pInfo = packageManager.getPackageInfo(applicationInfo.applicationInfo.packageName, 0);

                    // Prefers the icon decoded from the catalogue product when there is one, and
                    // falls back to the icon from the package manager.
                    if (applicationInfo.productInfo != null && applicationInfo.productInfo.decodedByte != null)
                        imgApp.setImageBitmap(applicationInfo.productInfo.decodedByte);
                    else {
                        Drawable icon = packageManager.getApplicationIcon(applicationInfo.applicationInfo.packageName);
                        imgApp.setImageDrawable(icon);
                    }

                    installedVersion = pInfo.versionName;
                    // For example, label "Cassa" with versionName "2.1.0" becomes "Cassa (Versione
                    // 2.1.0)".
                    name = name + " (Versione " + installedVersion + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // While in progress the description is hidden and the progress views are shown;
                // once done as well, they swap back and the description shows the completion text.
                if (applicationInfo.getInProgress()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);

                    if (applicationInfo.getDone()) {
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);

                        descriptionText.setText("Upload dati completato");
                        progressText.setText("Upload dati completato");
                        progressBar.setVisibility(View.GONE);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.VISIBLE);
                    // A non-null result means the latest release is newer than the installed
                    // version; it is used only when showReleasInfo is set, and otherwise the
                    // description shows "--".
                    Release new_release = applicationInfo.getNewVersion(installedVersion);

                    if (showReleasInfo) {
                        if (new_release != null) {
                            descriptionText.setText("Aggiornamento disponibile");
                            descriptionText.setTextColor(ContextCompat.getColor(getContext(), R.color.IesRed));
                            textUpdateIcon.setVisibility(View.VISIBLE);

                        } else {
                            descriptionText.setText("Nessun aggiornamento disponibile");
                        }
                    } else {
                        descriptionText.setText("--");
                    }
                }
            } else {
                // Not-installed entries take their name and icon from the product alone and show
                // the first entry of Releases as the version, so Releases must not be empty.
                name = applicationInfo.productInfo.PublicName;

                if (applicationInfo.productInfo.decodedByte != null)
                    imgApp.setImageBitmap(applicationInfo.productInfo.decodedByte);

                name = name + " (Versione " + applicationInfo.productInfo.Releases.get(0).Release + ")";
                descriptionText.setText("Da installare");
                descriptionText.setVisibility(View.VISIBLE);

                // The description stays visible here, and progress text changes only once the
                // upload is done.
                if (applicationInfo.getInProgress()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);

                    if (applicationInfo.getDone()) {
                        progressText.setText("Upload dati completato");
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }

            textAppName.setText(name);

            // Set last, so in key mode this text replaces whatever description the branches above
            // chose.
            if (shoowKeyInfo) {
                descriptionText.setText("Imposta tasti scelta rapida");
            }
        }

        return view;
    }

    public void setOnListChange(OnListChange listener) {
        mListChange = listener;
    }

    /**
     * Replaces only the displayed list; the full list is kept, so a later filter call works from
     * the full list again.
     */
    public void setNewList(ArrayList<ApplicationInfoRestore> list) {
        listApp = list;
        notifyDataSetChanged();
    }

    public void showCheckBox() {
        showCheckBox = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int position = Integer.parseInt(compoundButton.getTag().toString());
        listApp.get(position).setChecked(compoundButton.isChecked());

        // Reports the size of the displayed list after each checkbox change, whether or not a
        // listener is set.
        if (mListChange != null)
            mListChange.onNewListSize(listApp.size());
    }

}
