/*
 * Shows an identification screen for either an operator or a vehicle and passes any code read to
 * the login manager. newInstance stores the theme, the manager and the vehicle flag on the
 * instance. onCreateView tints the icon and switches the labels to vehicle wording when the flag
 * is set. It then adds an IdentificazioneFragment to layoutLettori, with this fragment as its
 * response target. That reader reports back through processReadCode, which selects a vehicle by
 * the raw code or an operator by the code parsed as an integer.
 */
package it.ies.mdbdroid.components.login;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.identificazione.IdentificazioneFragment;

public class IdentUserFragment extends Fragment implements IdentificazioneResponse {

    public interface OnClickListener {
        public void onClickIdentificaOperatore(int UserId);
    }

    /**
     * These fields are set per instance by newInstance; themeInfo and userManager are null after
     * the fragment is restored.
     */
    private IesThemeInfo themeInfo;
    private LoginUserManager userManager;
    /**
     * Picks vehicle or operator handling in both processReadCode and onCreateView; it defaults to
     * false, so operator handling applies.
     */
    private boolean isMezzo;

    public IdentUserFragment() {
    }



    /**
     * Empty codes are ignored in both branches. Each select call gets true as its second argument
     * unless the manager's matching mode equals "20"; the vehicle call also always gets false as
     * its third argument.
     */
    @Override
    public void processReadCode(String code) {

        if (isMezzo) {
            if (!code.isEmpty()) {
                userManager.selectMezzoById(code, !userManager.getMezzoMode().equals("20"), false);
            }

        } else {
             if (!code.isEmpty()) {
                    // Only codes that pass Common.tryParseInt reach Integer.parseInt; any other
                    // code shows the failure toast and selects nobody.
                    if (Common.tryParseInt(code)) {
                        userManager.selectUserById(Integer.parseInt(code), !userManager.getOperatoreMode().equals("20"));
                    } else {
                        IesToast.ShowIesToast(getContext(), getString(R.string.OperazioneFallita_NessunaModifica), Toast.LENGTH_LONG).show();
                    }
             }
            }


            }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The fields are assigned directly and the bundle stays empty, so only an instance built here
     * has a manager for processReadCode to call.
     */
    public static IdentUserFragment newInstance(IesThemeInfo themeInfo_, LoginUserManager userManager_, boolean isMezzo_) {
        IdentUserFragment fragment  = new IdentUserFragment();
        Bundle args = new Bundle();
        fragment.themeInfo = themeInfo_;
        fragment.userManager = userManager_;
        fragment.isMezzo = isMezzo_;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ident_user, container, false);

        // Without an activity or a theme only the bare layout is returned, and the reader fragment
        // is not added.
        if (getActivity() == null || getContext() == null || themeInfo == null)
            return view;

        TextView textIconOperatore = (TextView) view.findViewById(R.id.textIconOperatore);
        textIconOperatore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), themeInfo.getSecondaryColor())));
        TextView textOperatore = (TextView) view.findViewById(R.id.textOperatore);

        if (isMezzo) {
            textOperatore.setText("Identifica Mezzo");
            textIconOperatore.setText(getString(R.string.truck));
        }


        // Runs on every view creation, each time adding a new reader fragment.
        loadLettori();

        return view;
    }

    private void loadLettori() {
        if (getActivity() == null)
            return;

        // Uses the activity's fragment manager rather than the child one; layoutLettori is the
        // container id from this fragment's layout.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        IdentificazioneFragment identificazioneFragment = IdentificazioneFragment.newInstance(themeInfo, this, false);
        transaction.add(R.id.layoutLettori, identificazioneFragment);
        transaction.commit();

    }

    /**
     * Required by IdentificazioneResponse; this screen does nothing with it.
     */
    @Override
    public void PosizioneGPS() {

    }
}
