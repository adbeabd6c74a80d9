/*
 * Fragment showing a diagnostic summary of the device's links (GPS, GSM, WiFi, Bluetooth, CANBus,
 * vehicle connection, UHF and LF RFID antennas), with an icon and text for each row. onCreateView
 * binds every row's views and starts a Handler loop that calls RefreshData every 1.5 seconds.
 * RefreshData reads the shared Common.Device.status object and maps each field to an icon and a
 * text. The loop runs until onDestroy removes it and asks the hosting BBActivity to stop
 * diagnostics, so the host must be a BBActivity.
 */
package it.ies.appmanager.dignostica;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.appmanager.BBActivity;
import it.ies.appmanager.R;
import it.ies.appmanager.SEToolInterface;
import it.ies.mdbdroid.customizations.Classes.Common;

public class RiepilogoBase extends Fragment implements SEToolInterface {

    /**
     * These SEToolInterface callbacks do nothing; the screen is kept current by polling, not by
     * notifications.
     */
    public void newDataAvailable() {}
    public void Ricerca_Conclusa() {}
    public void newSearchAvailable() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_bb_dignostica, container, false);

        GPS_Image = view.findViewById(R.id.GPS_Image);
        GPS_MainText = view.findViewById(R.id.GPS_MainText);
        GPS_SecondText = view.findViewById(R.id.GPS_SecondText);
        GPS_ThirdText  = view.findViewById(R.id.GPS_ThirdText);
        // Each title set here is the row's default; RefreshData later overwrites the GPS and GSM
        // titles with PDOP and provider details.
        GPS_MainText.setText("GPS");

        GSM_Image = view.findViewById(R.id.GSM_Image);
        GSM_MainText = view.findViewById(R.id.GSM_MainText);
        GSM_SecondText = view.findViewById(R.id.GSM_SecondText);
        GSM_ThirdText = view.findViewById(R.id.GSM_ThirdText);
        GSM_MainText.setText("GSM");

        WiFi_Image = view.findViewById(R.id.WiFi_Image);
        WiFi_MainText = view.findViewById(R.id.WiFi_MainText);
        WiFi_SecondText = view.findViewById(R.id.WiFi_SecondText);
        WiFi_ThirdText = view.findViewById(R.id.WiFi_ThirdText);
        WiFi_MainText.setText("WiFi");

        BT_Image = view.findViewById(R.id.BT_Image);
        BT_MainText = view.findViewById(R.id.BT_MainText);
        BT_SecondText = view.findViewById(R.id.BT_SecondText);
        BT_ThirdText = view.findViewById(R.id.BT_ThirdText);
        BT_MainText.setText("Bluetooth");

        Canbus_Image = view.findViewById(R.id.Canbus_Image);
        Canbus_MainText = view.findViewById(R.id.Canbus_MainText);
        Canbus_SecondText = view.findViewById(R.id.Canbus_SecondText);
        Canbus_ThirdText = view.findViewById(R.id.Canbus_ThirdText);
        Canbus_MainText.setText("CANBus");

        PCCar_Image = view.findViewById(R.id.PCCar_Image);
        PCCar_MainText = view.findViewById(R.id.PCCar_MainText);
        PCCar_SecondText = view.findViewById(R.id.PCCar_SecondText);
        PCCar_ThirdText = view.findViewById(R.id.PCCar_ThirdText);
        PCCar_MainText.setText("Collegamento Veicolare");


        UHF_Image = view.findViewById(R.id.UHF_Image);
        UHF_MainText = view.findViewById(R.id.UHF_MainText);
        UHF_SecondText = view.findViewById(R.id.UHF_SecondText);
        UHF_ThirdText = view.findViewById(R.id.UHF_ThirdText);
        UHF_MainText.setText("Antenna RFID UHF");

        // The LF row binds only an icon and a title, and RefreshData changes only its icon.
        LF_Image = view.findViewById(R.id.LF_Image);
        LF_MainText = view.findViewById(R.id.LF_MainText);
        LF_MainText.setText("Antenna RFID LF");

        // Any loop started by an earlier onCreateView is dropped before the handler is replaced;
        // otherwise the old Runnable would keep reposting itself and two refresh loops would run.
        if (handler != null) handler.removeCallbacks(refreshTask);
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here, so RefreshData runs where it may touch views.
        handler = new Handler();
        refreshTask = new Runnable() {
            public void run() {
                RefreshData();
                // Reposting after each refresh gives a fixed 1500 ms period, and only
                // removeCallbacks ends it.
                handler.postDelayed(this, 1500);
            }
        };
        // The first refresh comes 1.5 s after creation, so until then the rows show their layout
        // defaults.
        handler.postDelayed(refreshTask, 1500);

        return view;
    }


    /**
     * Called on every tick and recomputes each row from Common.Device.status. A status value that
     * matches no branch leaves that row as the previous tick left it.
     */
    public void RefreshData()
    {
        // Bluetooth and WiFi get ic_nonnoto on every tick, before the null check, and nothing
        // below changes them.
        BT_Image.setImageResource(R.drawable.ic_nonnoto);
        WiFi_Image.setImageResource(R.drawable.ic_nonnoto);

        // While there is no status yet, every other row keeps its current content.
        if (Common.Device.status == null) return;

        // Validity "A" with a non-empty PDOP is graded: PDOP 4.5 gives
        // ic_icon_azioni_consegna_big, 7.2 gives ic_yellow_warning and 9.0 gives
        // ic_icon_azioni_annulla_big. "A" with an empty PDOP matches neither this branch nor the
        // next, so the GPS row is left untouched.
        if(Common.Device.status.POSITION_VALIDITY.equals("A") && !Common.Device.status.PDOP.equals(""))
        {
            GPS_MainText.setText(String.format("GPS / PDOP %s",Common.Device.status.PDOP));
            // PDOP must parse as a float; a non-numeric value makes parseFloat throw
            // NumberFormatException.
            float pdop = Float.parseFloat(Common.Device.status.PDOP);
            if (pdop <= 6) GPS_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
            else if(pdop > 6 && pdop <=8)GPS_Image.setImageResource(R.drawable.ic_yellow_warning);
            else if(pdop > 8)GPS_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);

            GPS_SecondText.setVisibility(View.VISIBLE);
            GPS_SecondText.setText(String.format("Lat: %s / Long: %s ",Common.Device.status.LAT,Common.Device.status.LONG));
        }
        else if(Common.Device.status.POSITION_VALIDITY.equals("V") || Common.Device.status.POSITION_VALIDITY.equals("")){
            GPS_MainText.setText("GPS");
            GPS_Image.setImageResource(R.drawable.ic_nonnoto);
            GPS_SecondText.setVisibility(View.GONE);
        }

        // Any non-empty GSM_Registration shows the details, and GSM_Strength must then parse as an
        // int. Strength 18 gives the consegna icon, 14 the warning icon and 10 the annulla icon.
        if(Common.Device.status.GSM_Registration.length() != 0 )
        {
            int value =  Integer.parseInt(Common.Device.status.GSM_Strength);
            if (value >= 16) GSM_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
            else if(value < 16 && value >= 13)GSM_Image.setImageResource(R.drawable.ic_yellow_warning);
            else GSM_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);

            GSM_MainText.setText(String.format("GSM / Provider %s",Common.Device.status.provider));

            GSM_SecondText.setVisibility(View.VISIBLE);
            GSM_SecondText.setText(String.format("GSM Strength: %s / Area Code: %s / Cell ID: %s ",Common.Device.status.GSM_Strength,Common.Device.status.GSM_Area_Code,Common.Device.status.GSM_Cell_ID));
        }
        else{
            GSM_Image.setImageResource(R.drawable.ic_nonnoto);
            GSM_MainText.setText("GSM");
            GSM_SecondText.setVisibility(View.GONE);
        }

        // ConsoleApp "1" or "0" picks the icon; any other value leaves the previous icon.
        if(Common.Device.status.ConsoleApp.equals("1")) PCCar_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
        else if(Common.Device.status.ConsoleApp.equals("0")) PCCar_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);

        if(Common.Device.status.CanBus) Canbus_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
        else Canbus_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);

        // The UHF row depends on two flags. Disabled (empty or "0") shows ic_nonnoto and hides the
        // antenna details. Enabled with RFID_Risposto "0" shows annulla, and with "1" shows
        // consegna; both show the details. Other combinations leave the icon and visibility as
        // they were.
        if(Common.Device.status.RFID_Abilitato.equals("") || Common.Device.status.RFID_Abilitato.equals("0"))
        {
            UHF_Image.setImageResource(R.drawable.ic_nonnoto);
            UHF_SecondText.setVisibility(View.GONE);
        }
        else if(Common.Device.status.RFID_Abilitato.equals("1") && Common.Device.status.RFID_Risposto.equals("0")){
            UHF_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);
            UHF_SecondText.setVisibility(View.VISIBLE);
        }
        else if(Common.Device.status.RFID_Abilitato.equals("1") && Common.Device.status.RFID_Risposto.equals("1"))
        {
            UHF_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
            UHF_SecondText.setVisibility(View.VISIBLE);
        }

        // The antenna line is rebuilt on every tick, even when hidden. RFID_nAnt is a bit mask:
        // bit 0 is antenna 0 and bit 1 is antenna 1. For RFID_nAnt = 2 and RFID_swr = {" 1.2", ""}
        // the text is "Antenna 0: off, SWR: 1.2 / Antenna 1: on, SWR: - ".
        String UHF_Info="";
        if(Common.Device.status.RFID_nAnt > 0 &&  (Common.Device.status.RFID_nAnt & 1) == 1)  UHF_Info += "Antenna 0: on, ";
        else UHF_Info += "Antenna 0: off, ";
        // The length checks let RFID_swr hold fewer than two entries; a missing or empty entry
        // shows as "-".
        if(Common.Device.status.RFID_swr.length > 0 &&  !Common.Device.status.RFID_swr[0].isEmpty())  UHF_Info += "SWR: " + Common.Device.status.RFID_swr[0].trim() +" / ";
        else  UHF_Info += "SWR: - / ";

        if(Common.Device.status.RFID_nAnt > 0 &&  (Common.Device.status.RFID_nAnt & 2) == 2)  UHF_Info += "Antenna 1: on, ";
        else UHF_Info += "Antenna 1: off, ";
        if(Common.Device.status.RFID_swr.length > 1 &&  !Common.Device.status.RFID_swr[1].isEmpty())  UHF_Info += "SWR:  " + Common.Device.status.RFID_swr[1].trim();
        else UHF_Info += "SWR: - ";
        UHF_SecondText.setText(UHF_Info);

        // LF follows the same three-way rule as UHF, but has no details line.
        if(Common.Device.status.RFID_LF_Abilitato.equals("") || Common.Device.status.RFID_LF_Abilitato.equals("0"))
            LF_Image.setImageResource(R.drawable.ic_nonnoto);
        else if(Common.Device.status.RFID_LF_Abilitato.equals("1")  && Common.Device.status.RFID_LF_Risposto.equals("0"))
            LF_Image.setImageResource(R.drawable.ic_icon_azioni_annulla_big);
        else   if(Common.Device.status.RFID_LF_Abilitato.equals("1")  && Common.Device.status.RFID_LF_Risposto.equals("1"))
            LF_Image.setImageResource(R.drawable.ic_icon_azioni_consegna_big);
    }

    /**
     * Stops diagnostics on the host, whose cast requires a BBActivity, then ends the refresh loop.
     * handler is set only in onCreateView, so this relies on the view having been created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BBActivity)getActivity()).stopDiagnostica();

        handler.removeCallbacks(refreshTask);
    }

    /**
     * Shared between onCreateView, which starts the loop, and onDestroy, which stops it.
     */
    Handler handler = null;
    Runnable refreshTask = null;

    /**
     * Row views are bound in onCreateView and written by RefreshData on the main thread.
     */
    ImageView GPS_Image;
    TextView GPS_MainText;
    TextView GPS_SecondText;
    TextView GPS_ThirdText;

    ImageView GSM_Image;
    TextView GSM_MainText;
    TextView GSM_SecondText;
    TextView GSM_ThirdText;

    ImageView WiFi_Image;
    TextView WiFi_MainText;
    TextView WiFi_SecondText;
    TextView WiFi_ThirdText;

    ImageView BT_Image;
    TextView BT_MainText;
    TextView BT_SecondText;
    TextView BT_ThirdText;

    ImageView PCCar_Image;
    TextView PCCar_MainText;
    TextView PCCar_SecondText;
    TextView PCCar_ThirdText;

    ImageView Canbus_Image;
    TextView Canbus_MainText;
    TextView Canbus_SecondText;
    TextView Canbus_ThirdText;

    ImageView UHF_Image;
    TextView UHF_MainText;
    TextView UHF_SecondText;
    TextView UHF_ThirdText;

    ImageView LF_Image;
    TextView LF_MainText;
}
