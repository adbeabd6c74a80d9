/*
 * Drives the login screen where the operator and the vehicle are chosen, logged out or passed over
 * with buttonSalta. newInstance stores the theme, the LoginUserManager and an optional vehicle
 * request in static fields shared by every instance, so the latest call wins. onCreateView wires
 * the buttons, asks the manager to load user data, fills the labels from LoginUserManager's
 * current user and vehicle, and hides the sections the manager does not require. The manager
 * reports back through doneLoadingUserSql or errorLoadingUserSql, which refresh the labels on the
 * UI thread. imInInit makes a full reload be followed by exactly one plain load.
 */
package it.ies.mdbdroid.components.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;

public class LoginFragment extends Fragment implements UserLoginFragmentInterface, View.OnClickListener {

    public LoginFragment() {
    }

    private static IesThemeInfo themeInfo;
    private static LoginUserManager userManager;
    /**
     * Non-null asks onCreateView to start vehicle selection as soon as the view is built.
     */
    private static String goToMezzo;
    private ProgressDialog progressDialog;
    private TextView textIconOperatore, textIconMezzo;
    private TextView textOperatore, textMezzo, descMezzo;
    private Button buttonOperatore, buttonMezzo, buttonSalta;
    /**
     * True while a full reload from initUserInfo is pending; doneLoadingUserSql uses it to follow
     * that reload with one loadUserInfo call.
     */
    private boolean imInInit = false;
    /**
     * True once the automatic reload for an empty operator list has started for the current view.
     */
    private boolean autoInitStarted = false;

    public static LoginFragment newInstance(IesThemeInfo themeInfo_, LoginUserManager userManager_) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        themeInfo = themeInfo_;
        userManager = userManager_;
        goToMezzo = null; // a vehicle asked by an earlier screen is not asked again
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Same as the other factory, but keeps the given vehicle request instead of clearing it.
     */
    public static LoginFragment newInstance(IesThemeInfo themeInfo_, LoginUserManager userManager_, String goToMezzo_) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        themeInfo = themeInfo_;
        userManager = userManager_;
        goToMezzo = goToMezzo_;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reload_users, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
         // The reload item logs the operator out and runs a full reload with a progress dialog;
         // false is returned once it is handled.
         if (id == R.id.reloadUserDB) {
             initUserInfo(true);
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setNewUser() {
        //quando arrivo qui :) o ho già un utente o ne devo prendere uno nuovo
        //a prescindere elimino quello appena ho premuto configura
        userManager.logout();
        ((IesDrawerActivity) getActivity()).setUser(null);
        ((IesDrawerActivity) getActivity()).setMezzo(null);

        // With zero or fewer local operators only a toast is shown and no selection starts.
        // Otherwise the manager picks between the selection list and identification; goToIdent
        // gets false here and true in setNewMezzo.
        if (userManager.getUserNumber() <= 0) {
            IesToast.ShowIesToast(getActivity(), "Nessun operatore in locale - Caricare DB utenti", Toast.LENGTH_LONG).show();
            return;
        }

        if (userManager.mustDoSelecteUser()) {
            userManager.goToSelect(false);
        } else {
            userManager.goToIdent(false);
        }
        }

    public void setNewMezzo() {
        //quando arrivo qui :) o ho già un mezzo o ne devo prendere uno nuovo
        //a prescindere elimino quello appena ho premuto configura
        userManager.logoutMezzo();
        ((IesDrawerActivity) getActivity()).setMezzo(null);

        // Unlike setNewUser, only the vehicle is cleared here, so the logged operator stays.
        if (userManager.getMezzoNumber() <= 0) {
            IesToast.ShowIesToast(getActivity(), "Nessun mezzo in locale - Caricare DB", Toast.LENGTH_LONG).show();
            return;
        }

        if (userManager.mustDoSelectMezzo()) {
            userManager.goToSelectMezzo();
        } else {
            userManager.goToIdent(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // When returning early the view fields stay null, which is why loadCurrentUserInfo checks
        // textOperatore. The static fields are null once the fragment is restored.
        if (getActivity() == null || getContext() == null || themeInfo == null)
            return view;

        //aggiorno titolo e menu
        ((IesDrawerManager)getActivity()).updateTitleAndMenu(0);

        textIconOperatore = (TextView) view.findViewById(R.id.textIconOperatore);
        textIconOperatore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));
        textIconMezzo = (TextView) view.findViewById(R.id.textIconMezzo);
        textIconMezzo.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));

        buttonOperatore = (Button) view.findViewById(R.id.buttonOperatore);
        buttonOperatore.setOnClickListener(this);
        textOperatore = (TextView) view.findViewById(R.id.textOperatore);
        buttonMezzo = (Button) view.findViewById(R.id.buttonMezzo);
        buttonMezzo.setOnClickListener(this);
        textMezzo = (TextView) view.findViewById(R.id.textMezzo);
        descMezzo = (TextView) view.findViewById(R.id.descMezzo);
        buttonSalta = (Button) view.findViewById(R.id.buttonSalta);
        buttonSalta.setOnClickListener(this);

        // Enables onCreateOptionsMenu, which adds the reload_users menu.
        setHasOptionsMenu(true);

        //carico le informazioni utente
        autoInitStarted = false;
        // Order matters when no operators exist. loadUserInfo clears imInInit, and
        // loadCurrentUserInfo then calls initUserInfo(false), which sets imInInit back to true.
        // The completion callback therefore runs one follow-up plain load.
        loadUserInfo();
        loadCurrentUserInfo();
        hideOrShowParts();

        // goToMezzo is static and is not cleared here, so every view built before the next
        // newInstance call repeats this.
        if (goToMezzo != null)
            setNewMezzo();

        return view;
    }

    private void loadCurrentUserInfo() {
        if (textOperatore == null) {
            return;
        }

        // The button text switches between Logout and Configura; onClick follows the same state
        // and asks for confirmation only when someone is logged in.
        if (LoginUserManager.isUserLogged()) {
            textOperatore.setText(LoginUserManager.getCurrentUser().getDisplayName());
            buttonOperatore.setText(getString(R.string.Logout));
        } else {
            textOperatore.setText(getString(R.string.NonSelezionato));
            buttonOperatore.setText(getString(R.string.Configura));
        }

        // Vehicle description and category come from the static current vehicle; with none, the
        // category label shows "--".
        if (LoginUserManager.isMezzoLogged()) {
            textMezzo.setText(LoginUserManager.getCurrentMezzo().getDescrizione());
            descMezzo.setText(LoginUserManager.getCurrentMezzo().getCategoriaDesc());
            buttonMezzo.setText(getString(R.string.Logout));
        } else {
            textMezzo.setText(getString(R.string.NonSelezionato));
            descMezzo.setText("--");
            buttonMezzo.setText(getString(R.string.Configura));
        }

        // Zero local operators starts a reload without a progress dialog, once per view.
        if (userManager.getUserNumber() <= 0 && !autoInitStarted) {
            // Set before the call so that the refresh from doneLoadingUserSql, which runs this
            // method again, does not start another reload while the count is still zero.
            autoInitStarted = true;
            initUserInfo(false);
        }


    }

    /**
     * Visibility follows the manager's requirements, not the login state.
     */
    private void hideOrShowParts() {
        if (userManager.mustDoSelecteUser()) {
            textIconOperatore.setVisibility(View.VISIBLE);
            textOperatore.setVisibility(View.VISIBLE);
            buttonOperatore.setVisibility(View.VISIBLE);
        } else {
            textIconOperatore.setVisibility(View.GONE);
            textOperatore.setVisibility(View.GONE);
            buttonOperatore.setVisibility(View.GONE);
        }
        if (userManager.mustDoSelectMezzo()) {
            textIconMezzo.setVisibility(View.VISIBLE);
            textMezzo.setVisibility(View.VISIBLE);
            descMezzo.setVisibility(View.VISIBLE);
            buttonMezzo.setVisibility(View.VISIBLE);
            // buttonSalta shows only when vehicle selection is required but not mandatory; when
            // vehicle selection is not required it is hidden with the rest of that section.
            if (userManager.isMezzoMandatory()) {
                buttonSalta.setVisibility(View.GONE);
            } else {
                buttonSalta.setVisibility(View.VISIBLE);
            }
        } else {
            textIconMezzo.setVisibility(View.GONE);
            textMezzo.setVisibility(View.GONE);
            descMezzo.setVisibility(View.GONE);
            buttonMezzo.setVisibility(View.GONE);
            buttonSalta.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {

        if (getActivity() == null || getContext() == null)
            return;

        // The action comes from the clicked view's tag, so the buttons must carry the tags USER,
        // MEZZO or SALTA; any other tag falls through with no effect.
        String goAction = (String) v.getTag();
        switch (goAction) {
            case "USER":
                if (LoginUserManager.isUserLogged()) {
                    AlertDialog dialog;
                     // Logging out a logged-in operator needs confirmation: Sì runs setNewUser, No
                     // only closes the dialog.
                     dialog = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                            .setTitle("Cambia utente")
                            .setMessage("Confermi di voler effettuare il logout dell'utente con cui stai operando?")
                            .setPositiveButton("Sì", (dialogInterface, i) -> setNewUser())
                            .setNegativeButton("No", null)
                            .show();
                    // Called after show() so that it works on a dialog that already exists.
                    themeInfo.getDialogDivider(dialog, getActivity());
                } else {
                    setNewUser();
                }
                break;
            case "MEZZO":
                if (LoginUserManager.isMezzoLogged()) {
                    AlertDialog dialog;
                    // Same confirmation flow as for the operator, leading to setNewMezzo.
                    dialog = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                            .setTitle("Cambio mezzo")
                            .setMessage("Confermi di voler effettuare il logout del mezzo con cui stai operando?")
                            .setPositiveButton("Sì", (dialogInterface, i) -> setNewMezzo())
                            .setNegativeButton("No", null)
                            .show();
                    themeInfo.getDialogDivider(dialog, getActivity());
                } else {
                    setNewMezzo();
                }
                break;
            case "SALTA":
                userManager.goToSalta();
                break;
        }
    }

    /**
     * Clearing imInInit marks this as a plain load, so its completion only refreshes the labels
     * and chains nothing.
     */
    private void loadUserInfo()
    {
        imInInit = false;
        userManager.loadUserInfo(this);
    }

    /**
     * Logs out the current operator before asking the manager for a full reload. A dialog is
     * created only when requested and when none is open, so a repeated menu reload reuses the
     * existing one. The automatic reload passes false and shows none.
     */
    private void initUserInfo(boolean showProgress) {
        userManager.logout();
        imInInit = true;

        if (showProgress && progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.Attendere), getString(R.string.Caricamento_Utenti), true);
        }

        userManager.initUserInfo(this);

    }


    public void doneLoadingUserSql() {
        if (getActivity() == null || getContext() == null)
            return;

        // The label refresh is posted to the UI thread instead of running directly in the
        // callback.
        requireActivity().runOnUiThread(this::loadCurrentUserInfo);

        // Dismissed and set to null so that a later reload can open a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // After a full reload, one plain load follows. loadUserInfo clears the flag, so when that
        // load completes this block is skipped and the cycle ends.
        if (imInInit) {
            imInInit = false;
            getActivity().runOnUiThread(this::loadUserInfo);
        }
        }

    public void errorLoadingUserSql(Throwable t) {
        if (getActivity() == null || getContext() == null)
            return;

        try
        {
            // Rethrowing t goes straight into the catch, where t2 is the same object. There the
            // labels are refreshed, imInInit is cleared so no follow-up load runs, and any open
            // dialog is closed.
            throw t;
        }
        catch(Throwable t2)
        {
            t2.printStackTrace();
            t.printStackTrace();
            getActivity().runOnUiThread(this::loadCurrentUserInfo);
            imInInit = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        }
}
