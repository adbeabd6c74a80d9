/*
 * Host contract for logout, data wipe to login, app name and version, mock location provider and a
 * section-attached callback.
 */
package it.ies.support.Interface;

public interface IesBase {

    public void canLogout();
    public void deleteAllDataAndGoToLogin();

    public String getAppVersion();
    public String getAppName();
    public String getMockLocProvider();

    void sectionAttached(int section);

}
