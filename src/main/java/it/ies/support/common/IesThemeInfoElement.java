/*
 * Screens implementing it take and return the host's IesThemeInfo.
 */
package it.ies.support.common;

public interface IesThemeInfoElement {
    IesThemeInfo getIesThemeInfo();
    void setIesThemeInfo(IesThemeInfo theme);
}
