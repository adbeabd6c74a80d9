/*
 * Runs the login step where the user picks an operator or a vehicle. The theme, the
 * LoginUserManager, the vehicle flag and an optional preset search live in static fields that
 * newInstance fills, so newInstance must run before the fragment is created. onCreateView reads
 * the mode string from the manager and shows one of three panels: a searchable list, a reader
 * panel hosting IdentificazioneFragment, or name/password entry. List taps, reader codes and
 * credential checks all end in calls on the manager. Search text flows through afterTextChanged
 * into loadList, which narrows the lists that Carica_Lista loaded.
 */
package it.ies.mdbdroid.components.login;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.ies.mdbdroid.R;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.common.IconicFontDrawable;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.identificazione.IdentificazioneFragment;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Implements TextWatcher for the search box, the item-click listener for the list, and
 * IdentificazioneResponse so the embedded reader fragment can hand back codes and position events.
 */
public class SelectUserFragment extends Fragment implements TextWatcher, AdapterView.OnItemClickListener , IdentificazioneResponse {

    private static final String TAG = "";
    /**
     * These four fields are static, so they are shared by every instance and hold the values of
     * the last newInstance call.
     */
    private static IesThemeInfo themeInfo;
    private static LoginUserManager userManager;
    private static boolean isMezzo;
    /**
     * Only the four-argument newInstance writes this and nothing clears it, so a later
     * three-argument call keeps the earlier value.
     */
    private static String goToMezzo;
    ListView mylist;
    private UsersListAdapter Adapter;
    private MezziListAdapter MezzoAdapter;
    EditText cercaEditText;
    TextView tv_nome_utente , tv_mostra_password;
    EditText tv_password;
    /**
     * The unfiltered lists from the manager; loadList filters these and never the adapter
     * contents.
     */
    List<User> lista_utenti;
    List<Mezzo> lista_mezzi;
    /**
     * Flips on each sort tap and only picks the toast wording.
     */
    private boolean Reverse;
    /**
     * Passed to getMezziList and starts true, so vehicles start filtered by entity.
     */
    private boolean filtra_per_ente = true;

    /**
     * The Bundle stays empty; all configuration goes into the static fields, and goToMezzo is left
     * as it was.
     */
    public static SelectUserFragment newInstance(IesThemeInfo themeInfoValue , LoginUserManager UserManagerValue , boolean IsMezzo) {

        SelectUserFragment fragment = new SelectUserFragment();
        Bundle args = new Bundle();

        themeInfo = themeInfoValue;
        userManager = UserManagerValue;
        isMezzo = IsMezzo;

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the overload above, plus a search string that onCreateView writes into the search
     * box so the vehicle list opens already filtered.
     */
    public static SelectUserFragment newInstance(IesThemeInfo themeInfoValue , LoginUserManager UserManagerValue , boolean IsMezzo , String goto_mezzo) {

        SelectUserFragment fragment = new SelectUserFragment();
        Bundle args = new Bundle();

        themeInfo = themeInfoValue;
        userManager = UserManagerValue;
        isMezzo = IsMezzo;
        goToMezzo = goto_mezzo;

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fresh adapter on each call, so it needs mylist, which onCreateView assigns.
     */
    public void Carica_Lista_Mezzi(List<Mezzo> listaizziaziaz)
    {
        MezzoAdapter = new MezziListAdapter(getActivity() , R.layout.single_item , listaizziaziaz);
        mylist.setAdapter(MezzoAdapter);
    }

    public void Carica_Lista_Utenti(List<User> LimitedList)
    {
        Adapter = new UsersListAdapter(getActivity() , R.layout.single_item , LimitedList);
        mylist.setAdapter(Adapter);
    }

    /**
     * Reloads the full list from the manager, stores it as the base for loadList and shows it
     * unfiltered.
     */
    public void Carica_Lista()
    {
        if (isMezzo)
        {
            lista_mezzi = userManager.getMezziList(filtra_per_ente);
            Carica_Lista_Mezzi(lista_mezzi);
        }
        else
        {
            lista_utenti = userManager.getUserList();
            Carica_Lista_Utenti(lista_utenti);
        }
    }

    /**
     * Expects a lowercase filter because afterTextChanged lowercases it. An empty filter shows the
     * stored list itself, not a copy.
     */
    public void loadList(String filter) {
        if (isMezzo) {
            List<Mezzo> limitedList = new ArrayList<>();
            if (filter.length() != 0) {
                // The stream path on API 24+ and the loop below apply the same predicate. Only
                // CategoriaDesc is null-checked; description and plate are lowercased directly.
                // For example, filter "ab" matches a plate "AB123CD".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    limitedList = lista_mezzi.stream()
                            .filter(elemento -> (elemento.CategoriaDesc != null && elemento.CategoriaDesc.toLowerCase().contains(filter) || elemento.getDescrizione().toLowerCase().contains(filter) || elemento.getTarga().toLowerCase().contains(filter)))
                            .collect(Collectors.toList());
                } else {
                    for (Mezzo elemento : lista_mezzi) {
                        if (elemento.CategoriaDesc != null && elemento.CategoriaDesc.toLowerCase().contains(filter) || elemento.getDescrizione().toLowerCase().contains(filter) || elemento.getTarga().toLowerCase().contains(filter)) {
                            limitedList.add(elemento);
                        }
                    }
                }
            } else {
                limitedList = lista_mezzi;
            }
            Carica_Lista_Mezzi(limitedList);
        } else {
            List<User> limitedList = new ArrayList<>();
            if (filter.length() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Both alternatives test the display name, so a user matches exactly when its
                    // lowercased display name contains the filter.
                    limitedList = lista_utenti.stream()
                            .filter(elemento -> (elemento.getFullDisplayName().toLowerCase().contains(filter) || (elemento.operatore != null && elemento.getFullDisplayName().toLowerCase().contains(filter))))
                            .collect(Collectors.toList());
                } else {
                    for (User elemento : lista_utenti) {
                        if (elemento.getFullDisplayName().toLowerCase().contains(filter) || (elemento.operatore != null && elemento.getFullDisplayName().toLowerCase().contains(filter))) {
                            limitedList.add(elemento);
                        }
                    }
                }
            } else {
                limitedList = lista_utenti;
            }
            Carica_Lista_Utenti(limitedList);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for typing, for setText in onCreateView and for the clear in
        // onOptionsItemSelected. Lowercasing here makes the match case-insensitive against the
        // lowercased fields.
        String searchString = editable.toString();
        loadList(searchString.toLowerCase());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View viewAdapter, int position,
                            long id) {
        // The position indexes the current adapter, so getItemList returns the element shown after
        // filtering or reversal.
        Timber.tag(TAG).d("ELEMENT NUMBER: " + position+" CLICKED");

        if (isMezzo)
        {
            Mezzo selezionato = MezzoAdapter.getItemList(position);
            userManager.mezzoSelected(selezionato , true);
        }
        else
        {
            User selezionato = Adapter.getItemList(position);
            // Operator modes "11" and "21" go through askPassword before selection; any other mode
            // selects at once.
            if (userManager.getOperatoreMode().equals("11") || userManager.getOperatoreMode().equals("21")) {
                userManager.askPassword(selezionato);
            } else {
                userManager.userSelected(selezionato,true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.select_user_fragment, container, false);

        // If newInstance has not filled the statics, the layout is returned without listeners,
        // lists or panel choice.
        if (getActivity() != null && getContext() != null && themeInfo != null && userManager != null) {
            // The hosting activity must implement IesDrawerManager, or this cast throws
            // ClassCastException.
            IesDrawerManager ies_drawer_manager = (IesDrawerManager) getActivity();
            ies_drawer_manager.updateTitleAndMenu(2);

            TextView tv = fragmentView.findViewById(R.id.textIconOperatore);
            TextView descrizione = fragmentView.findViewById(R.id.textOperatore);

            tv.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), themeInfo.getSecondaryColor())));

            cercaEditText = fragmentView.findViewById(R.id.cercaEditText);
            cercaEditText.addTextChangedListener(this);

            mylist = fragmentView.findViewById(R.id.listView);
            mylist.setOnItemClickListener(this);

            LinearLayout ll_lista = fragmentView.findViewById(R.id.ll_lista);
            LinearLayout layoutLettori = fragmentView.findViewById(R.id.layoutLettori);
            LinearLayout ll_inserimento_dati = fragmentView.findViewById(R.id.ll_inserimento_dati);

            tv_nome_utente = fragmentView.findViewById(R.id.tv_nome_utente);
            tv_password = fragmentView.findViewById(R.id.tv_password);

            Button btn_login = fragmentView.findViewById(R.id.btn_login);
            Button btn_forgot = fragmentView.findViewById(R.id.btn_forgot);

            btn_login.setOnClickListener(view -> {
                Tenta_Login(tv_nome_utente.getText().toString(), tv_password.getText().toString());
            });
            btn_forgot.setOnClickListener(view -> {
                Recupero_Password();
            });

            tv_mostra_password = fragmentView.findViewById(R.id.tv_mostra_password);
            tv_mostra_password.setOnClickListener(view -> {
                Mostra_Password();
            });

            ((TextView)fragmentView.findViewById(R.id.logoUser)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));
            ((TextView)fragmentView.findViewById(R.id.logoPassword)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), themeInfo.getSecondaryColor())));

            // an empty mode (allowed by LoginUserManager) is the plain list
            String modeText = isMezzo ? userManager.getMezzoMode() : userManager.getOperatoreMode();
            // A non-empty value that is not an integer makes parseInt throw NumberFormatException.
            // For example, "21" gives 21 and selects the reader panel.
            int mode = modeText.isEmpty() ? 0 : Integer.parseInt(modeText);

            // Must come before the preset search, because setText triggers loadList, which reads
            // lista_mezzi and lista_utenti.
            Carica_Lista();

            if(goToMezzo != null){
                cercaEditText.setText(goToMezzo);
            }

            // 20/21: identification through readers, 30: manual credentials, otherwise: selectable list
            switch (mode)
            {
                // In vehicle mode the value comes from getMezzoMode, so these cases apply to
                // vehicles too.
                case 20 :
                case 21 :
                    ll_lista.setVisibility(View.GONE);
                    ll_inserimento_dati.setVisibility(View.GONE);
                    layoutLettori.setVisibility(View.VISIBLE);

                    // Passing this as the response makes the reader fragment deliver codes to
                    // processReadCode.
                    FragmentManager FragManager = getFragmentManager();
                    FragmentTransaction FragTransaction = FragManager.beginTransaction();

                    IdentificazioneFragment identificazioneFragment = IdentificazioneFragment.newInstance(themeInfo, this , false);
                    FragTransaction.add(R.id.layoutLettori, identificazioneFragment);
                    FragTransaction.commit();
                    break;

                case 30 :
                    ll_lista.setVisibility(View.GONE);
                    ll_inserimento_dati.setVisibility(View.VISIBLE);
                    layoutLettori.setVisibility(View.GONE);
                    break;

                // Covers 0 from an empty mode and every value other than 20, 21 and 30, for
                // example 11.
                default:
                    ll_lista.setVisibility(View.VISIBLE);
                    ll_inserimento_dati.setVisibility(View.GONE);
                    layoutLettori.setVisibility(View.GONE);

                    descrizione.setText(getString(isMezzo ? R.string.SelezionaMezzo : R.string.SelezionaRisorsa));
                    cercaEditText.setHint(getString(R.string.RicercaPuntoPunto));

                    tv.setText(isMezzo ? getContext().getString(R.string.Logo_Mezzo) : getContext().getString(R.string.Logo_Operatore));
                    break;
            }
        }

        return fragmentView;
    }

    /**
     * Only the first user whose Name matches ignoring case decides the result, because the return
     * below ends the loop. An unknown name gives the same message as a wrong password.
     */
    public void Tenta_Login(String nome , String password)
    {
        List<User> users = userManager.getUserList();
        for(User user : users)
        {
            if (user.Name.equalsIgnoreCase(nome))
            {
                // A nonzero ID_LDAP_Source passes the typed password on without a local check.
                if (user.ID_LDAP_Source != 0)
                {
                    user.Password = password;
                    userManager.userSelected(user,true);
                }
                else
                {
                    // The stored value is accepted either as the plain password or as the salted
                    // SHA1 hash compared case-insensitively.
                    String SHA1Password = Utils.SHA1_Salted(password , getString(it.ies.support.R.string.hash_salt));
                    if (password.equals(user.Password) || SHA1Password.equalsIgnoreCase(user.Password))
                    {
                        // Writes the typed plain password into the User object from the manager's
                        // list before selection.
                        user.Password = password;
                        userManager.userSelected(user,true);
                    }
                    else
                    {
                        IesToast.ShowIesToast(getActivity(), "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
        IesToast.ShowIesToast(getActivity(), "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
    }

    private void Mostra_Password()
    {
        // Any input type other than exactly the visible-password variation, including the initial
        // one, switches to visible. The hidden state sets the text class together with the
        // password variation.
        if (tv_password.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
            tv_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        else
        {
            tv_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Empty, so the forgot-password button does nothing.
     */
    private void Recupero_Password() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the menu only when the manager is set, because onCreateOptionsMenu dereferences
        // it.
        setHasOptionsMenu(userManager != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gestione, menu);

        MenuItem item_enti = menu.findItem(R.id.filtro_ente);

        // The entity filter only changes getMezziList, so it is shown only for vehicles.
        item_enti.setVisible(isMezzo);

        IconicFontDrawable iconic_fltro_enti = new IconicFontDrawable(getContext(),ResourcesCompat.getFont(getContext(), it.ies.support.R.font.fa_solid), "\uf0b0");
        item_enti.setIcon(new BitmapDrawable(getResources(), iconic_fltro_enti.toBitmap()));

        // Checks the operator mode even in vehicle mode. Mode "30" hides the list panel, so
        // sorting has nothing to act on.
        if (userManager.getOperatoreMode().equals("30")) {
            menu.findItem(R.id.ordina_config).setVisible(false);
        }

        MenuItem item_matita = menu.findItem(R.id.ordina_config);
        IconicFontDrawable iconic_ordina = new IconicFontDrawable(getContext(),ResourcesCompat.getFont(getContext(), it.ies.support.R.font.fa_solid), "\uf0dc");
        item_matita.setIcon(new BitmapDrawable(getResources(), iconic_ordina.toBitmap()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toast announces the new order from the old flag value, before the flip below.
        if(item.getItemId() == R.id.ordina_config)
        {
            if (Reverse) {
                IesToast.ShowIesToast(getActivity(), "Ordine crescente", Toast.LENGTH_SHORT).show();
            } else {
                IesToast.ShowIesToast(getActivity(), "Ordine decrescente", Toast.LENGTH_SHORT).show();
            }
            Reverse = !Reverse;

            if (isMezzo)
            {
                // Reverses the current adapter in place; a later Carica_Lista builds a new adapter
                // but leaves Reverse unchanged.
                MezzoAdapter.reverseList();
                MezzoAdapter.notifyDataSetChanged();
            }
            else
            {
                Adapter.reverseList();
                Adapter.notifyDataSetChanged();
            }
        }
        else if(item.getItemId() == R.id.filtro_ente)
        {
            // The title names the action the next tap will take. Clearing the search fires
            // afterTextChanged with "", which shows the reloaded list unfiltered.
            filtra_per_ente = !filtra_per_ente;
            if (filtra_per_ente)
            {
                item.setTitle("Mostra tutti");
            }
            else
            {
                item.setTitle("Filtra per ente");
            }
            Carica_Lista();
            cercaEditText.setText("");
        }

        // Returns false even when an item was handled.
        return false;
    }

    @Override
    public void processReadCode(String codice)
    {
        if (!isMezzo)
        {
            // A result above zero is taken as a found operator id; zero or less shows the
            // not-found toast with the code.
            int operatore = userManager.getOperatore_FromCodice(codice);
            if(operatore > 0)
            {
                // The second argument is true only for modes "11" and "21", the same modes that
                // ask for a password on a list tap.
                userManager.selectUserById(operatore , userManager.getOperatoreMode().equals("11") || userManager.getOperatoreMode().equals("21") ? true : false);
            }
            else
            {
                IesToast.ShowIesToast(getActivity(), "Nessun utente con il codice "+codice, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Vehicle codes go to the manager unchanged with both flags false, with no not-found
            // check here.
            userManager.selectMezzoById(codice , false , false);
        }
    }

    /**
     * Left empty; the interface requires it but position events are not used here.
     */
    @Override
    public void PosizioneGPS() {

    }
}
