/*
 * Fragment contract supplying a menu resource, handling its selections and navigation rail clicks,
 * and updating a given Menu.
 */
package it.ies.support.Interface;

import android.view.Menu;
import android.view.MenuItem;

public interface IesContextFragment {
    public int getMenuResource();

    public void contextMenuSelected(MenuItem item);

    public void updateMenu(Menu menu);

    public void navigationRailClicked(MenuItem item);
}
