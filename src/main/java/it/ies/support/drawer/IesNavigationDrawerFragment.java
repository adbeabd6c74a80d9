/*
 * Shows a navigation drawer whose rows, app name and logo, user and vehicle details and extra info
 * panel all come from the hosting IesDrawerActivity, and reports row taps to that activity through
 * NavigationDrawerCallbacks. The framework calls onAttach first, which stores the callbacks, then
 * onCreate, which reads preferences and resource flags and replays the stored selection, then
 * onCreateView, which builds the list. The host must then call setUp to bind the DrawerLayout and
 * the action bar toggle. selectItem, setItemSelected, redrawItems and the saved state all share
 * mCurrentSelectedPosition. When isDrawerFixed is true the drawer counts as always open and no
 * toggle is built.
 */
package it.ies.support.drawer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import it.ies.support.R;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class IesNavigationDrawerFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "NAVIGRATION_DRAWER";
    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default SharedPreferences key that is set to true once the user has opened the drawer by
     * hand.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private AbsListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Row to check in the list; it stays 0 (the first row) unless a restore or a selection changes
     * it.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set only when onCreate restores from a Bundle, so that setUp does not open the drawer on its
     * own after a recreation.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded in onCreate and set in onDrawerOpened; while it is false, setUp opens the drawer for
     * a first-time user.
     */
    private boolean mUserLearnedDrawer;
    private ArrayList<ObjectDrawerItem> drawerItems;
    /**
     * Read from the host activity and passed unchanged to every DrawerItemCustomAdapter built
     * here.
     */
    private int exit_menu_item;
    private TextView tv_additionalInfo_BigText;
    private TextView tv_additionalInfo_SmallText;
    private TextView tv_additionalInfo_Logo;
    private RoundCornerProgressBar tv_additionalInfo_ProgressBar;
    private TextView tv_additionalInfo_ProgressText;
    private RelativeLayout layoutDatiInfo;
    private RelativeLayout layoutUsername;
    private TextView textUsername;
    private TextView textFullName;
    /**
     * Resource flag; when it is true, setUp hides the support action bar.
     */
    private boolean isHideBar;
    private TextView drawerTruckerIcon;
    private View vw_divisore;
    /**
     * Resource flag; when it is true, no toggle is created, the drawer is never closed from here,
     * and isDrawerOpen always reports true.
     */
    private boolean isDrawerFixed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {
            Timber.tag(TAG).d("CREATE");

            // Read in the flag indicating whether or not the user has demonstrated awareness of the
            // drawer.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

            // These booleans come from resources, so resource qualifiers can give them different
            // values for each configuration.
            isDrawerFixed = getResources().getBoolean(R.bool.isDrawerFixed);
            isHideBar = getResources().getBoolean(R.bool.isHideBar);

            // Read the appropriate menu items
            drawerItems = ((IesDrawerActivity) getActivity()).getMenuItems();

            // Read the appropriate Exit menu item
            exit_menu_item = ((IesDrawerActivity) getActivity()).getExitMenuItem();

            // On recreation, the row saved by onSaveInstanceState replaces the default of 0.
            if (savedInstanceState != null) {
                mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
                Timber.tag(TAG).d("SAVED SELECTED STATE: %s", mCurrentSelectedPosition);
                mFromSavedInstanceState = true;
            }

            // Select either the default item (0) or the last selected item.
            try {
                // onCreateView has not run yet, so mDrawerListView and mDrawerLayout are both
                // null; this call only stores the position and notifies the callbacks that
                // onAttach set.
                selectItem(mCurrentSelectedPosition);
            } catch (IOException e) {
                // The callback declares IOException, which is rethrown unchecked because onCreate
                // cannot throw it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the last stored row; a settings selection (99) never changes it.
     */
    public int getmCurrentSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This fragment must be attached to an IesDrawerActivity
        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        // With no activity, the inflated layout is returned with nothing bound to it and no fields
        // assigned.
        if (getActivity() != null) {

            // Read the appropriate menu items
            drawerItems = ((IesDrawerActivity) getActivity()).getMenuItems();

            // Read the app name and logo
            String appName = ((IesDrawerActivity) getActivity()).getAppName();
            int appLogo = ((IesDrawerActivity) getActivity()).getAppLogo();

            Timber.tag(TAG).d("CREATE_VIEW %s", drawerItems);


            mDrawerListView = rootView.findViewById(R.id.listDrawer);
            ImageView imageLogo = rootView.findViewById(R.id.imageLogo);
            TextView textAppName = rootView.findViewById(R.id.textAppName);
            textAppName.setText(appName);
            // appLogo is a drawable resource id supplied by the host.
            imageLogo.setImageDrawable(ContextCompat.getDrawable(requireContext(), appLogo));

            drawerTruckerIcon = rootView.findViewById(R.id.drawerTruckerIcon);
            // Hidden by default; loadUsernameInfo shows it only when the host reports a current
            // Mezzo.
            drawerTruckerIcon.setVisibility(View.GONE);

            RelativeLayout layoutSetting = rootView.findViewById(R.id.layoutSetting);
            // These string tags are how onClick tells the three clickable panels apart.
            layoutSetting.setTag("SETTING");
            layoutSetting.setOnClickListener(this);

            layoutUsername = rootView.findViewById(R.id.layoutUsername);
            layoutUsername.setTag("USERNAME");
            layoutUsername.setOnClickListener(this);
            textFullName = rootView.findViewById(R.id.drawerFullName);
            textUsername = rootView.findViewById(R.id.drawerUsername);


            layoutDatiInfo = rootView.findViewById(R.id.layoutDatiInfo);
            layoutDatiInfo.setTag("ADDITIONAL");
            layoutDatiInfo.setOnClickListener(this);

            vw_divisore = rootView.findViewById(R.id.vw_divisore);

            tv_additionalInfo_BigText = rootView.findViewById(R.id.tv_additionalInfo_BigText);
            tv_additionalInfo_SmallText = rootView.findViewById(R.id.tv_additionalInfo_SmallText);
            tv_additionalInfo_Logo = rootView.findViewById(R.id.tv_additionalInfo_Logo);
            tv_additionalInfo_ProgressBar = rootView.findViewById(R.id.tv_additionalInfo_progressBar);
            tv_additionalInfo_ProgressText = rootView.findViewById(R.id.tv_additionalInfo_progressText);


            // Both loaders write into the views looked up above, so they must run after those
            // lookups.
            loadUsernameInfo();

            LoadAdditionalInfo();

            mDrawerListView.setBackgroundResource(R.color.IesMenuBackground);
            Timber.tag(TAG).d("END INFLATE");

            // A tap on a list row passes its adapter position to selectItem, which stores it,
            // closes the drawer and notifies the host.
            mDrawerListView.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    selectItem(position);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });


            // populate the List view
            Timber.tag(TAG).d("CREATE_CUSTOM%s", drawerItems);
            // The adapter gets an array copy of drawerItems, so later changes to the list are only
            // shown once redrawItems builds a new adapter.
            DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(getActivity(), R.layout.drawer_list_item, drawerItems.toArray(new ObjectDrawerItem[0]), exit_menu_item);
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

            mDrawerListView.setAdapter(adapter);

            // AbsListView.setAdapter clears the checked state, so the row is checked again on the
            // new adapter.
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

            Timber.tag(TAG).d("END_CREATE_VIEW");
        }
        return rootView;
    }

    /**
     * A null big text hides the whole info panel. Small text is optional, and the logo text is
     * only replaced when it is non-null. The percentage is parsed as an int: "75" sets the bar to
     * 75 and the label to "75%", while a null or non-numeric value leaves the bar unchanged and
     * shows "ND".
     */
    private void LoadAdditionalInfo() {
        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {

            String iesAdditionalInfo_BigText = ((IesDrawerActivity) getActivity()).getAdditionalInfoBigText();
            String iesAdditionalInfo_SmallText = ((IesDrawerActivity) getActivity()).getAdditionalInfoSmallText();
            String iesAdditionalInfo_Logo = ((IesDrawerActivity) getActivity()).getAdditionalInfoLogo();
            String iesAdditionalInfo_Perc = ((IesDrawerActivity) getActivity()).getAdditionalInfoPerc();
            if (iesAdditionalInfo_BigText == null) {
                layoutDatiInfo.setVisibility(View.GONE);
            } else {
                layoutDatiInfo.setVisibility(View.VISIBLE);
                tv_additionalInfo_BigText.setText(iesAdditionalInfo_BigText);
                if (iesAdditionalInfo_SmallText == null) {
                    tv_additionalInfo_SmallText.setVisibility(View.GONE);
                } else {
                    tv_additionalInfo_SmallText.setVisibility(View.VISIBLE);
                    tv_additionalInfo_SmallText.setText(iesAdditionalInfo_SmallText);
                }
                if (iesAdditionalInfo_Logo != null) {
                    tv_additionalInfo_Logo.setText(iesAdditionalInfo_Logo);
                }
                try {
                    int perc = Integer.parseInt(iesAdditionalInfo_Perc);
                    tv_additionalInfo_ProgressBar.setProgress(perc);
                    tv_additionalInfo_ProgressText.setText(perc + "%");
                } catch (NumberFormatException e) {
                    tv_additionalInfo_ProgressText.setText("ND");
                }
            }
            // The divider follows the panel, so it disappears whenever the panel is hidden.
            vw_divisore.setVisibility(layoutDatiInfo.getVisibility());
        }
    }

    /**
     * Shows or hides the user row as the host decides, then fills it in. If a vehicle is present,
     * the full name line is replaced by the vehicle's description, or by its plate when the
     * description is null or empty, followed by its category in parentheses; for example plate X
     * with category Y gives "X (Y)".
     */
    private void loadUsernameInfo() {
        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {
            if (((IesDrawerActivity) getActivity()).showUserInfo()) {
                layoutUsername.setVisibility(View.VISIBLE);
            } else {
                layoutUsername.setVisibility(View.GONE);
            }


            User currentUser = ((IesDrawerActivity) getActivity()).getCurrentUser();

            Mezzo currentMezzo = ((IesDrawerActivity) getActivity()).getCurrentMezzo();


            // If the user is known but the views are missing, nothing is written.
            if (textUsername != null && textFullName != null && currentUser != null) {
                textUsername.setText(currentUser.getDisplayName());
                textFullName.setText(currentUser.Name);
                if (currentMezzo != null) {
                    drawerTruckerIcon.setVisibility(View.VISIBLE);
                    textFullName.setText(((currentMezzo.getDescrizione() == null || currentMezzo.getDescrizione().isEmpty()) ? currentMezzo.getTarga() : currentMezzo.getDescrizione()) + " (" + currentMezzo.getCategoriaDesc() + ")");
                } else {
                    drawerTruckerIcon.setVisibility(View.GONE);
                }
            } else if (currentUser == null) {
                textUsername.setText("--");
                textFullName.setText("--");
                drawerTruckerIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the list from the host's current menu items and checks the given row without
     * closing the drawer or notifying the callbacks, then refreshes the user and info panels. It
     * needs onCreateView to have run, because it uses mDrawerListView directly.
     */
    public void redrawItems(int currentSelection) {
        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {
            Timber.tag(TAG).d("REDRAW NOW: %s", currentSelection);

            mCurrentSelectedPosition = currentSelection;
            // Read the appropriate menu items
            drawerItems = ((IesDrawerActivity) getActivity()).getMenuItems();
            Timber.tag(TAG).d("RECREATE_CUSTOM%s", drawerItems);
            DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(getActivity(), R.layout.drawer_list_item, drawerItems.toArray(new ObjectDrawerItem[0]), exit_menu_item);
            mDrawerListView.setAdapter(adapter);
            setItemSelected(currentSelection);
            loadUsernameInfo();
            LoadAdditionalInfo();
        }
    }

    public boolean isDrawerOpen() {
        // A fixed drawer counts as open, so onCreateOptionsMenu treats it as open too.
        if (isDrawerFixed) return true;
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {

            Timber.tag(TAG).d("SETUP %s", drawerItems);

            // The fragment's container view is the drawer passed to every later
            // openDrawer/closeDrawer call, so setUp must run before those calls can do anything.
            mFragmentContainerView = getActivity().findViewById(fragmentId);
            mDrawerLayout = drawerLayout;

            // set a custom shadow that overlays the main content when the drawer opens
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
                // The bar is set up first and then hidden, so its home settings still apply if
                // something shows it again.
                if (isHideBar) {
                    actionBar.hide();
                }
            }

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            if (!isDrawerFixed) {
                // When the drawer is fixed, mDrawerToggle stays null, and onOptionsItemSelected
                // and onConfigurationChanged check for this before using it.
                mDrawerToggle = new ActionBarDrawerToggle(
                        getActivity(),                    /* host Activity */
                        mDrawerLayout,                    /* DrawerLayout object */
                        R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                        R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                        R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
                ) {
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                        // The drawer can finish animating after the fragment has been removed, and
                        // then this skips the menu refresh.
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() != null)
                            getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() != null) {
                            // The flag is persisted only the first time, so later openings write
                            // nothing to preferences.
                            if (!mUserLearnedDrawer) {
                                // The user manually opened the drawer; store this flag to prevent auto-showing
                                // the navigation drawer automatically in the future.
                                mUserLearnedDrawer = true;
                                SharedPreferences sp = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                            }

                            getActivity().invalidateOptionsMenu();
                        }
                    }
                };

                // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
                if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
                    // Opens on first use only; a recreation or an earlier manual opening stops it.
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }

                // Defer code dependent on restoration of previous instance state.
                mDrawerLayout.post(() -> mDrawerToggle.syncState());

                // Once it is registered, the toggle receives drawer events, which drive the
                // overridden onDrawerOpened and onDrawerClosed above.
                mDrawerLayout.addDrawerListener(mDrawerToggle);
            }

        }
    }

    /**
     * 99 means settings: it neither changes the stored row nor checks one, but it still closes the
     * drawer and is still passed to the callbacks as 99. Any other position is stored and checked
     * in the list if the list exists.
     */
    public void selectItem(int position) throws IOException {

        Timber.tag(TAG).d("SET POSITION: %s", position);

        Timber.tag(TAG).d("ITEM SELECTED: %s", position);
        if (position != 99) {
            // 99 is the settings entry, which has no row in the list
            mCurrentSelectedPosition = position;
            // The cast assumes the list adapter is the DrawerItemCustomAdapter set in onCreateView
            // or redrawItems.
            if (mDrawerListView != null) {
                ((DrawerItemCustomAdapter) mDrawerListView.getAdapter()).selectItem(position);
                Timber.tag(TAG).d("SET ITEM CHECKED: %s", position);
                mDrawerListView.setItemChecked(position, true);
            }
        }
        // The drawer is closed only when setUp has supplied the layout and the drawer is not
        // fixed.
        if (mDrawerLayout != null && !isDrawerFixed) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // The callbacks are null after onDetach, and then the selection is only stored.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        Timber.tag(TAG).d("ITEM DONE: %s", position);
    }

    /**
     * Unlike selectItem, this does not close the drawer or notify the callbacks, and it stores the
     * position only when the list view exists.
     */
    public void setItemSelected(int position) {

        Timber.tag(TAG).d("SET POSITION: %s", position);

        Timber.tag(TAG).d("ITEM SELECTED: %s", position);

        if (mDrawerListView != null) {
            ((DrawerItemCustomAdapter) mDrawerListView.getAdapter()).selectItem(position);
            Timber.tag(TAG).d("SET ITEM CHECKED: %s", position);
            mCurrentSelectedPosition = position;
            mDrawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a clearer
            // message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selections after detach do not reach a stale activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null) {
            // The toggle is null when the drawer is fixed or before setUp runs.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            // Runs only after setUp has set mDrawerLayout; with a fixed drawer the title is then
            // shown on every menu build.
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is only consulted when it was created, that is, when the drawer is not fixed.
        if (!isDrawerFixed) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the app title in the action bar while the drawer is open.
     */
    private void showGlobalContextActionBar() {
        // This fragment must be attached to an IesDrawerActivity
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            // Shows the title, switches to standard navigation mode and sets the title to the
            // app_name string while the drawer is open.
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);
        }
    }

    /**
     * Only logs the value; nothing is shown in the drawer.
     */
    public void setSyncNumber(Integer syncNumber) {
        Timber.tag(TAG).d("Set Sync number %s", syncNumber);
    }


    /**
     * Dispatches on the tags set in onCreateView. Settings goes through selectItem(99). The info
     * and user panels close a non-fixed drawer and then call the host's navigation methods. Each
     * tap matches at most one tag.
     */
    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            String tag = (String) v.getTag();
            if (tag.equals("SETTING")) {
                try {
                    selectItem(99);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (tag.equals("ADDITIONAL")) {
                if (mDrawerLayout != null && !isDrawerFixed) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                ((IesDrawerActivity) getActivity()).goToAdditionalInfo();
            }
            if (tag.equals("USERNAME")) {
                if (mDrawerLayout != null && !isDrawerFixed) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                ((IesDrawerActivity) getActivity()).goToMDBUserLogin();
            }
        }
    }

    public void setDividerColor(int dividerColor) {
        // The argument is a color resource id: zero or a negative value falls back to
        // R.color.Black before it is resolved through the context. vw_divisore must already be set
        // by onCreateView.
        if (dividerColor <=0) dividerColor= R.color.Black;
        vw_divisore.setBackgroundColor(ContextCompat.getColor(requireContext(),dividerColor));
    }


    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position) throws IOException;
    }
}
