/*
 * Holds one row of the app lists, either an installed package (built from ApplicationInfo) or a
 * catalogue product not yet installed (built from Product, which sets isNotInstalled). Adapters
 * read and write its flags on every redraw: checked mirrors a row's checkbox, and the in-progress
 * and done flags drive the progress and completion views. The latest release is set from outside
 * and compared with an installed version string through getNewVersion.
 */
package it.ies.appmanager.adapters;

import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.util.Base64;

import it.ies.appmanager.api.Product;
import it.ies.appmanager.api.Release;

public class ApplicationInfoRestore {

    /**
     * Boxed Booleans start at false so the getters never return null unless a caller passes null
     * to a setter.
     */
    private Boolean isInProgress = false;
    private Boolean isDone = false;
    private boolean checked;

    public Product productInfo;
    public ApplicationInfo applicationInfo;
    private boolean isNotInstalled = false;
    private Release latestRelease;

    public ApplicationInfoRestore(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public ApplicationInfoRestore(Product productInfo) {
        this.isNotInstalled = true;
        this.productInfo = productInfo;

        // Decodes the Base64 icon once, at construction, and stores the bitmap on the Product
        // passed in, so it changes the caller's object; adapters then draw decodedByte directly.
        if (productInfo.Icon != null) {
            byte[] decodedString = Base64.decode(productInfo.Icon, Base64.DEFAULT);
            this.productInfo.decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
    }

    public Boolean getInProgress() {
        return isInProgress;
    }

    public void setInProgress(Boolean inProgress) {
        isInProgress = inProgress;
    }

    public Boolean getDone() {
        return isDone;
    }

    public void setDone(Boolean done) {
        isDone = done;
    }

    public void setChecked(boolean bChecked) {
        checked = bChecked;
    }

    public boolean getChecked() {
        return checked;
    }

    public boolean isNotInstalled() {
        return this.isNotInstalled;
    }

    public void setLatestRelease(Release latest_release) {
        latestRelease = latest_release;
    }

    public Release getLatestRelease() {
        return latestRelease;
    }

    /**
     * Returns latestRelease only when Release.isNewVersion says it is newer than currentVersion,
     * and null when there is no release or it is not newer; the list adapters treat a non-null
     * result as an available update.
     */
    public Release getNewVersion(String currentVersion) {
        if (latestRelease == null)
            return null;

        if (latestRelease.isNewVersion(currentVersion))
            return latestRelease;

        return null;
    }

}
