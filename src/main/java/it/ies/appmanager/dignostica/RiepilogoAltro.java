/*
 * A fragment that lays out several panels in one view: quick keys, photos, notes, advanced
 * summary, FAQ, RFID readings, command sets and commands, and shows one at a time by switching
 * visibility. onCreateView looks up every panel and widget, tags each button with an integer and
 * routes all clicks to one onClick, then starts a Handler loop that calls RefreshData every 1500
 * ms. RefreshData rebuilds the summary and readings text from the shared static state in Common
 * and reloads the command list. The Load_* and RefreshData methods use fields assigned in
 * onCreateView, so they need a created view first. Picking a command set stores it in
 * Common.comando_selezionato, which Load_Comandi then reads.
 */
package it.ies.appmanager.dignostica;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.ies.appmanager.DroidApplication;
import it.ies.appmanager.R;
import it.ies.appmanager.adapters.Comandi_Adapter;
import it.ies.appmanager.adapters.ExpandableListAdapter;
import it.ies.appmanager.adapters.ImageAdapter;
import it.ies.appmanager.adapters.SetComandi_Adapter;
import it.ies.mdbdroid.customizations.Classes.Classes;
import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.support.components.IesHeader;
import it.ies.support.license.JsonLicenseResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RiepilogoAltro extends Fragment implements View.OnClickListener {

    /**
     * Integer tags stored on buttons with setTag; onClick reads them back by casting the tag to
     * Integer, so each registered view must carry one of these values.
     */
    static final int BUTTON_1 = 1;
    static final int BUTTON_2 = 2;
    static final int BUTTON_3 = 3;
    static final int BUTTON_4 = 4;
    static final int BUTTON_5 = 5;
    static final int BUTTON_6 = 6;
    static final int BUTTON_BACK = 990;
    final int BTN_SCATTA_FOTO = 991;
    final int BUTTON_LETTURE_PULISCI = 992;
    final int BUTTON_LETTURE_START_STOP = 993;
    final int BUTTON_INVIA_COMANDI = 994;
    final int BUTTON_DISABLE = 995;
    final int BUTTON_BACK_COMANDI = 996;
    final int BTN_GALLERIA_FOTO = 997;
    TextView riepilogo;
    TextView riepilogo_letture;
    IesHeader headersetComandi;
    IesHeader headerComandi;
    GridView photoGrid;
    ListView lv_setComandi;
    ListView lv_Comandi;
    Button btn_comandi_invia;
    Button btn_letture_pulisci;
    Button btn_letture_back;
    Button btn_letture_start_stop;
    CheckBox chk_ascii;
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    LinearLayout ll_tasti;
    LinearLayout ll_foto;
    LinearLayout ll_faq;
    LinearLayout ll_avanzate;
    LinearLayout ll_note;
    LinearLayout ll_letture;
    LinearLayout ll_elenco_set_comandi;
    LinearLayout ll_elenco_comandi;
    /**
     * The handler and its runnable are kept as fields so that a later onCreateView or onDestroy
     * can cancel the pending refresh.
     */
    Handler handler = null;
    Runnable refreshRunnable = null;

    /**
     * Called by the refresh loop; it does nothing until Common.Device.status is set, so the panels
     * keep their last text until then.
     */
    public void RefreshData() {
        if (Common.Device.status == null)
            return;

        riepilogo.setText(Common.Get_Configurazione().toString());
        StringBuilder sb = new StringBuilder();
        // Each entry is inserted at position 0, so the text lists readings in reverse list order:
        // readings A then B give B's line above A's. Each line ends with a space and the platform
        // line separator.
        for (Classes.Lettura let : Common.elenco_letture) {
            if (let.peso != null && !let.peso.equals("")) {
                // The weight format is chosen when peso is non-blank, the cause-only format when
                // only causale is non-blank, and date plus tag otherwise. For example peso "12",
                // peso_totale "40", causale "X" yields "<date>, <tag>, Peso 12 Totale 40 | X".
                sb.insert(0, String.format("%s, %s, Peso %s Totale %s | %s %s",
                        it.ies.support.common.Common.StringFromDate(let.Data_Lettura),
                        ConvertiTag(let.dato_letto),
                        let.peso,
                        let.peso_totale,
                        let.causale,
                        System.getProperty("line.separator")));

            } else if (let.causale != null && !let.causale.equals(""))
                sb.insert(0, String.format("%s, %s, %s %s",
                        it.ies.support.common.Common.StringFromDate(let.Data_Lettura),
                        ConvertiTag(let.dato_letto),
                        let.causale,
                        System.getProperty("line.separator")));
            else
                sb.insert(0, String.format("%s, %s %s",
                        it.ies.support.common.Common.StringFromDate(let.Data_Lettura),
                        ConvertiTag(let.dato_letto),
                        System.getProperty("line.separator")));

        }
        riepilogo_letture.setText(sb.toString());
        // Reloading here keeps the command list in step with Common.comando_selezionato on every
        // refresh, and a new adapter is built each time.
        Load_Comandi();
    }

    /**
     * Joins the elements of a reading with no separator. When chk_ascii is checked, each element
     * is parsed as base-16 and appended as one char, so {"41","42"} gives "AB". Otherwise the
     * elements are appended as they are. A non-hex element makes parseInt throw
     * NumberFormatException. The method reads chk_ascii, so it needs onCreateView to have run.
     */
    public String ConvertiTag(String[] dato) {
        StringBuilder sb = new StringBuilder();
        for (String d : dato) {
            if (!chk_ascii.isChecked()) {
                sb.append(d);
            } else {
                sb.append((char) Integer.parseInt(d, 16));
            }
        }
        return sb.toString();
    }

    /**
     * LightingColorFilter computes each channel as src * mul / 255 + add, and -1 - c equals ~c, so
     * each channel becomes src * (255 - c) / 255 + c. For orange (255,165,0), a black pixel
     * becomes (255,165,0) and a white pixel stays (255,255,255).
     */
    static ColorFilter screen(int c) {
        return new LightingColorFilter(-1 - c, c);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_bb_altro, container, false);

        ll_tasti = rootView.findViewById(R.id.ll_tasti);
        ll_note = rootView.findViewById(R.id.ll_note);
        ll_avanzate = rootView.findViewById(R.id.ll_avanzate);
        ll_faq = rootView.findViewById(R.id.ll_faq);
        ll_foto = rootView.findViewById(R.id.ll_foto);
        ll_letture = rootView.findViewById(R.id.ll_letture);

        ll_elenco_set_comandi = rootView.findViewById(R.id.ll_elenco_set_comandi);
        ll_elenco_comandi = rootView.findViewById(R.id.ll_elenco_comandi);

        //FAQ
        final Button btn_back_faq = rootView.findViewById(R.id.btn_back_faq);
        btn_back_faq.setTag(BUTTON_BACK);
        btn_back_faq.setOnClickListener(this);
        IesHeader faqheader = rootView.findViewById(R.id.header);
        faqheader.setHeaderText(false, "FAQ", "");

        final EditText cercaEd = rootView.findViewById(R.id.cercaEditText);
        expListView = rootView.findViewById(R.id.lvExp);
        cercaEd.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String nameToSearch = s.toString();
                prepareListData(nameToSearch);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        final ImageView img1 = rootView.findViewById(R.id.img_btn1);
        final ImageView img2 = rootView.findViewById(R.id.img_btn2);
        final ImageView img3 = rootView.findViewById(R.id.img_btn3);
        final ImageView img4 = rootView.findViewById(R.id.img_btn4);
        final ImageView img5 = rootView.findViewById(R.id.img_btn5);
        final ImageView img6 = rootView.findViewById(R.id.img_btn6);

        // All six icons get the same orange filter.
        img1.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));
        img2.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));
        img3.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));
        img4.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));
        img5.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));
        img6.getDrawable().setColorFilter(screen(Color.rgb(255, 165, 0)));


        final Button btn_bottone1 = rootView.findViewById(R.id.btn_bottone1);
        btn_bottone1.setTag(BUTTON_1);
        btn_bottone1.setOnClickListener(this);

        final Button btn_bottone2 = rootView.findViewById(R.id.btn_bottone2);
        btn_bottone2.setTag(BUTTON_2);
        btn_bottone2.setOnClickListener(this);

        final Button btn_bottone3 = rootView.findViewById(R.id.btn_bottone3);
        btn_bottone3.setTag(BUTTON_3);
        btn_bottone3.setOnClickListener(this);

        final Button btn_bottone4 = rootView.findViewById(R.id.btn_bottone4);
        btn_bottone4.setTag(BUTTON_4);
        btn_bottone4.setOnClickListener(this);

        final Button btn_bottone5 = rootView.findViewById(R.id.btn_bottone5);
        btn_bottone5.setTag(BUTTON_5);
        btn_bottone5.setOnClickListener(this);

        final Button btn_bottone6 = rootView.findViewById(R.id.btn_bottone6);
        btn_bottone6.setTag(BUTTON_6);
        btn_bottone6.setOnClickListener(this);

        //Invio foto
        final Button btn_back_foto = rootView.findViewById(R.id.btn_back_foto);
        btn_back_foto.setTag(BUTTON_BACK);
        btn_back_foto.setOnClickListener(this);
        final Button btn_scatta_foto = rootView.findViewById(R.id.btn_scatta_foto);
        btn_scatta_foto.setTag(BTN_SCATTA_FOTO);
        btn_scatta_foto.setOnClickListener(this);
        final Button btn_seleziona_galleria = rootView.findViewById(R.id.btn_seleziona_da_galleria);
        btn_seleziona_galleria.setTag(BTN_GALLERIA_FOTO);
        btn_seleziona_galleria.setOnClickListener(this);

        ImageAdapter ia = new ImageAdapter(getActivity());
        photoGrid = rootView.findViewById(R.id.gridPhotoView);
        ImageView v = rootView.findViewById(R.id.image_empty);
        photoGrid.setEmptyView(v);
        photoGrid.setAdapter(ia);
        // Long-pressing a photo removes it from Common.Device.Elenco_File only when the position
        // is inside the list. The adapter is refreshed so the grid redraws. Returning true
        // consumes the event, so no normal click follows.
        photoGrid.setOnItemLongClickListener((parent, v1, position, id) -> {
            if (Common.Device.Elenco_File.size() > position) {
                Common.Device.Elenco_File.remove(position);
                ((ImageAdapter) photoGrid.getAdapter()).notifyDataSetChanged();
                Toast.makeText(getActivity(), "Elemento eliminato", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "ERRORE - Elemento non eliminato", Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        //Note
        IesHeader noteheader = rootView.findViewById(R.id.headerNote);
        noteheader.setHeaderText(false, "NOTE", "");
        final Button btn_back_note = rootView.findViewById(R.id.btn_back_note);
        btn_back_note.setTag(BUTTON_BACK);
        btn_back_note.setOnClickListener(this);
        final EditText txt_note = rootView.findViewById(R.id.txt_note);
        // Empty notes are shown in italics; onTextChanged switches between italic and normal as
        // the text becomes empty or not.
        txt_note.setTypeface(txt_note.getTypeface(), Typeface.ITALIC);
        if (Common.Device.Note != null) {
            txt_note.setText(Common.Device.Note);
        }
        txt_note.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txt_note.getText().toString().equals("")) {
                    txt_note.setTypeface(null, Typeface.ITALIC);
                } else {
                    txt_note.setTypeface(null, Typeface.NORMAL);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit is written back to Common.Device.Note, so the note survives outside
                // this view. An empty field stores "".
                Common.Device.Note = txt_note.getText().toString();
                if (txt_note.getText().toString().equals("")) {
                    txt_note.setTypeface(null, Typeface.ITALIC);
                    Common.Device.Note = "";
                } else {
                    txt_note.setTypeface(null, Typeface.NORMAL);
                    Common.Device.Note = txt_note.getText().toString();
                }
            }
        });

        //Funzioni Avanzate
        IesHeader advheader = rootView.findViewById(R.id.headerAvanzate);
        advheader.setHeaderText(false, "AVANZATE", "");
        final Button btn_back_avanzate = rootView.findViewById(R.id.btn_back_avanzate);
        btn_back_avanzate.setTag(BUTTON_BACK);
        btn_back_avanzate.setOnClickListener(this);
        riepilogo = rootView.findViewById(R.id.txt_riepilogo);

        // Aggiorna periodicamente il riepilogo
        if (handler != null)
            handler.removeCallbacks(refreshRunnable);
        handler = new Handler();
        // The runnable reposts itself after each run, so the loop lasts until a new view or
        // onDestroy removes it. The first run is 1500 ms after posting and on this thread, so it
        // cannot happen before onCreateView returns. That is why the views assigned below this
        // point are already set when RefreshData uses them.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                RefreshData();
                handler.postDelayed(this, 1500);
            }
        };
        handler.postDelayed(refreshRunnable, 1500);
        final EditText searchSetComandi = rootView.findViewById(R.id.cercaEditSetComandi);
        searchSetComandi.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String nameToSearch = s.toString();
                Load_Elenco_Comandi(nameToSearch);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lv_setComandi = rootView.findViewById(R.id.lv_setComandi);
        lv_Comandi = rootView.findViewById(R.id.lv_Comandi);
        headersetComandi = rootView.findViewById(R.id.headersetComandi);
        headerComandi = rootView.findViewById(R.id.headerComandi);
        // The first load uses no filter, so all command sets are listed.
        Load_Elenco_Comandi("");
        final Button btn_comandi_back = rootView.findViewById(R.id.btn_comandi_back);
        btn_comandi_back.setTag(BUTTON_BACK_COMANDI);
        btn_comandi_back.setOnClickListener(this);
        btn_comandi_invia = rootView.findViewById(R.id.btn_comandi_invia);
        btn_comandi_invia.setTag(BUTTON_INVIA_COMANDI);
        btn_comandi_invia.setOnClickListener(this);
        final Button btn_setcomandi_back = rootView.findViewById(R.id.btn_setcomandi_back);
        btn_setcomandi_back.setTag(BUTTON_BACK);
        btn_setcomandi_back.setOnClickListener(this);
        chk_ascii = rootView.findViewById(R.id.chk_ascii);

        IesHeader letturaheader = rootView.findViewById(R.id.headerLetture);
        letturaheader.setHeaderText(false, "Svuotamenti RFID", "");
        btn_letture_back = rootView.findViewById(R.id.btn_letture_back);
        btn_letture_back.setTag(BUTTON_BACK);
        btn_letture_back.setOnClickListener(this);
        btn_letture_pulisci = rootView.findViewById(R.id.btn_letture_pulisci);
        btn_letture_pulisci.setTag(BUTTON_LETTURE_PULISCI);
        btn_letture_pulisci.setOnClickListener(this);
        btn_letture_start_stop = rootView.findViewById(R.id.btn_letture_start_stop);
        btn_letture_start_stop.setTag(BUTTON_LETTURE_START_STOP);
        btn_letture_start_stop.setOnClickListener(this);
        riepilogo_letture = rootView.findViewById(R.id.txt_riepilogo_letture);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the loop, because each run posts the next one.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Shows only the photo panel and hides the other seven.
     */
    public void Mostra_Foto() {
        ll_tasti.setVisibility(View.GONE);
        ll_avanzate.setVisibility(View.GONE);
        ll_note.setVisibility(View.GONE);
        ll_faq.setVisibility(View.GONE);
        ll_foto.setVisibility(View.VISIBLE);
        ll_letture.setVisibility(View.GONE);
        ll_elenco_set_comandi.setVisibility(View.GONE);
        ll_elenco_comandi.setVisibility(View.GONE);
    }

    public void Mostra_Comandi_Da_Eseguire() {
        // Without a selected command set nothing changes, so the current panel stays visible.
        if (Common.comando_selezionato != null) {
            ll_tasti.setVisibility(View.GONE);
            ll_avanzate.setVisibility(View.GONE);
            ll_note.setVisibility(View.GONE);
            ll_faq.setVisibility(View.GONE);
            ll_foto.setVisibility(View.GONE);
            ll_letture.setVisibility(View.GONE);
            ll_elenco_set_comandi.setVisibility(View.GONE);

            ll_elenco_comandi.setVisibility(View.VISIBLE);

            Load_Comandi();
        }
    }

    /**
     * If there are no command sets, it returns before touching the list or header, so both keep
     * their previous state. The filter test uses case-sensitive contains on the set title, unlike
     * the case-insensitive FAQ search. A null filter would throw on equals.
     */
    public void Load_Elenco_Comandi(String filter) {
        if (Common.elenco_comandi == null || Common.elenco_comandi.size() == 0)
            return;

        List<Classes.Set_Comandi> temp;
        temp = new ArrayList<Classes.Set_Comandi>();
        if (!filter.equals("")) {
            for (Classes.Set_Comandi item : Common.elenco_comandi) {
                {
                    if (item.title.contains(filter)) {
                        temp.add(item);
                    }
                }
            }
        } else {
            temp.addAll(Common.elenco_comandi);
        }

        // The header shows the count of matching sets, for example "(3)" when three titles contain
        // the filter.
        headersetComandi.setHeaderText(false, "Invio Comandi ", String.format("(%s)", temp.size()));
        final SetComandi_Adapter adapter_comandi = new SetComandi_Adapter(getActivity(), R.layout.single_item, temp);
        lv_setComandi.setAdapter(adapter_comandi);
        // Tapping a set stores it as the shared selection and switches to the command panel, which
        // loads that set's commands.
        lv_setComandi.setOnItemClickListener((parent, view, position, id) -> {
            Common.comando_selezionato = adapter_comandi.getItemList(position);
            Mostra_Comandi_Da_Eseguire();

        });
    }

    public void Load_Comandi() {

        // The adapter needs an Activity context. The refresh loop can call this with no selection
        // or while detached, and in those cases the list is emptied instead.
        if (Common.comando_selezionato == null || Common.comando_selezionato.elenco_comandi == null || getActivity() == null) {
            lv_Comandi.setAdapter(null);
            return;
        }
        // The title is passed through Taglia_Testo with the limit 25 before it goes in the header.
        headerComandi.setHeaderText(false, "Invio Comandi ", it.ies.support.common.Common.Taglia_Testo(Common.comando_selezionato.title, 25));
        final Comandi_Adapter adapter_comandi = new Comandi_Adapter(getActivity(), R.layout.single_item, Common.comando_selezionato.elenco_comandi);
        lv_Comandi.setAdapter(adapter_comandi);
    }

    /**
     * Rebuilds the FAQ from text whose entries are separated by "<br>". Each entry has the form
     * "header|q1&q2&...". A question is kept when it or its header contains the filter, ignoring
     * case, so an empty filter keeps everything. New lists replace the old ones on each call.
     */
    private void prepareListData(String filter) {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        String raw_data = "";
        String[] items = raw_data.split("<br>");
        for (String str : items) {

            // split takes a regex, so the pipe is escaped.
            String[] parts = str.split("\\|");
            // Salta le voci senza separatore tra titolo e domande
            if (parts.length < 2)
                continue;
            String header = parts[0];

            // Only parts[1] is split into questions, so any text after a second "|" is dropped.
            String[] item = parts[1].split("&");
            List<String> elenco_domande = new ArrayList<String>();
            int i = 0;
            for (String q : item) {
                if (!q.toLowerCase().contains(filter.toLowerCase())
                        && !header.toLowerCase().contains(filter.toLowerCase()))
                    continue;
                // The header is added once, when its first question passes the filter, so headers
                // with no matching question never appear. For example, "Rete|Wifi&Cavo" with
                // filter "wifi" gives header "Rete" with only "Wifi". If two entries share a
                // header, it is listed twice and the later question list replaces the earlier one
                // in the map.
                if (i == 0) {
                    listDataHeader.add(header);
                }
                elenco_domande.add(q);
                i++;
            }
            if (elenco_domande.size() > 0) {
                listDataChild.put(header, elenco_domande);
            }
        }
        listAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

    }

    @Override
    public void onClick(View v) {
        // Every view wired to this listener carries an Integer tag, so the cast holds. The value
        // is read before the Activity check.
        int i = (Integer) v.getTag();
        if (getActivity() == null || getContext() == null)
            return;

        // The toast depends on the current license. A missing license, or one where IsModuleEnable
        // reports "Tasti Rapidi" as off, shows "Modulo non attivo". Any other case shows "Tasto
        // disabilitato".
        JsonLicenseResponse response = ((DroidApplication) (getActivity().getApplication())).getCurrentLicense();
        if (response == null || !response.IsModuleEnable("Tasti Rapidi", false))
            Toast.makeText(getActivity(), "Modulo non attivo", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(), "Tasto disabilitato", Toast.LENGTH_SHORT).show();
    }

    public void Start_Stop_Letture() {

    }
}
