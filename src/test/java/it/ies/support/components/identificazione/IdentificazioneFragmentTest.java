/*
 * Robolectric tests for IdentificazioneFragment. Before each test, a fake messenger is bound in
 * place of the appmanager service and records every request it gets. The fragment is then added to
 * a plain activity, with a caller that records the codes it receives and counts GPS requests.
 * Tests click the fragment's options and check the request codes sent. They answer through the
 * replyTo messenger of the first recorded request and check what reaches the caller. Other tests
 * cover the keypad dialog, the read timeout, recovery after process death, and NFC reads through
 * the drawer activity.
 */
package it.ies.support.components.identificazione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.LicenseApplication;
import it.ies.support.license.JsonLicenseResponse;

import example.ExampleDrawerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IdentificazioneFragmentTest {

    /** Requests reaching the fake peripheral service. */
    private final List<Message> requests = new ArrayList<>();
    /**
     * Codes passed to processReadCode, kept in arrival order, so tests can compare the whole
     * sequence at once.
     */
    private final List<String> codes = new ArrayList<>();
    /**
     * Counts PosizioneGPS calls; the GPS option reaches the caller directly instead of the
     * service.
     */
    private int gps;
    private View root;
    private IdentificazioneResponse caller;

    @Before
    public void showFragment() {
        // The copy is needed because the looper recycles the original message once handleMessage
        // returns, which would wipe what, obj and replyTo before the asserts read them.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(Message.obtain(msg));
            }
        });
        // Any bindService to this component name now connects to the messenger above, so no real
        // appmanager process is needed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.appmanager", "it.ies.appmanager.services.IesCommunicatorService"),
                service.getBinder());
        caller = new IdentificazioneResponse() {
            public void processReadCode(String code) { codes.add(code); }
            public void PosizioneGPS() { gps++; }
        };
        root = show(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), caller);
    }

    private static View show(AppCompatActivity activity, IdentificazioneResponse caller) {
        IdentificazioneFragment f = IdentificazioneFragment.newInstance(
                new IesThemeInfo(android.R.style.Theme_Material_Light_Dialog_Alert, -1, -1, -1, null), caller, true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Runs the posted binding and connection callbacks, so the fragment's first request is
        // already recorded when a test starts.
        shadowOf(Looper.getMainLooper()).idle();
        return f.requireView();
    }

    /**
     * Relies on requests.get(0) existing and carrying replyTo: the fragment sends one request as
     * soon as it connects, before any click.
     */
    private void reply(int what, Bundle data) {
        try {
            requests.get(0).replyTo.send(Message.obtain(null, what, data));
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // Replies are handled on the main looper, so it must be drained before the caller's lists
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void eachOptionSendsItsRequest() {
        // The UHF option is hidden but still clicked below; performClick fires its listener
        // anyway, giving the request with what 6.
        assertEquals(View.GONE, root.findViewById(R.id.optionUHF).getVisibility()); // no reader here
        assertEquals(View.VISIBLE, root.findViewById(R.id.optionGPS).getVisibility());
        for (int id : new int[]{R.id.optionLF, R.id.optionBarCode, R.id.optionBarCodeCam, R.id.optionUHF, R.id.optionOCR, R.id.optionGPS}) {
            root.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> whats = new ArrayList<>();
        for (Message m : requests) whats.add(m.what);
        // The first entry, 1, is the request sent on connection. It is followed by LF 10, barcode
        // 3, camera barcode 4, UHF 6 and OCR 21. GPS adds nothing here, because it calls the
        // caller instead.
        assertEquals(List.of(1, 10, 3, 4, 6, 21), whats);
        assertEquals("it.ies.appmanager", ((Bundle) requests.get(0).obj).getString("value"));
        assertEquals(1, ((Bundle) requests.get(3).obj).getInt("NO_TASK"));
        assertEquals(100, ((Bundle) requests.get(4).obj).getInt("UHF_POWER"));
        assertEquals(1, gps);
    }

    @Test
    public void repliesReachTheCaller() {
        // Reply codes 46 and 50 carry the code under "epc", while 44 and 22 carry it under
        // "value".
        reply(46, bundle("epc", "E2000017"));
        reply(50, bundle("epc", "LF0042"));
        reply(44, bundle("value", "8001234567890"));
        reply(22, bundle("value", "  AB 123 CD\n"));
        reply(22, new Bundle());
        // The OCR text "  AB 123 CD\n" arrives trimmed. The empty OCR reply adds nothing, so four
        // codes come from five replies.
        assertEquals(List.of("E2000017", "LF0042", "8001234567890", "AB 123 CD"), codes);
    }

    @Test
    public void aFragmentRestoredInANewProcessTakesReadsWithoutCrashing() throws Exception {
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        show(activity.get(), caller);
        // The fields are static, hence set on null. Clearing them leaves the recreated fragment
        // with neither a caller nor a theme, as after a process restart.
        for (String field : new String[]{"caller", "themeInfo"}) { // what a new process holds
            java.lang.reflect.Field f = IdentificazioneFragment.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared so that reply() answers the recreated fragment's first request, not the old one.
        requests.clear();
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        reply(50, bundle("epc", "LF0042"));
        activity.get().findViewById(R.id.optionGPS).performClick();
        activity.get().findViewById(R.id.optionTastierino).performClick();
        // With no caller, the read, the GPS click and the keypad click must pass silently: nothing
        // is recorded and nothing throws.
        assertTrue(codes.isEmpty());
        assertEquals(0, gps);
    }

    @Test
    public void keypadEntryIsUpperCasedAndNeedsText() {
        root.findViewById(R.id.optionTastierino).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText text = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        // Confirming is disabled while the field is empty; typed text enables it.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("ab12cd");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AB12CD"), codes);
    }

    @Test
    public void readingWithoutAnswerTimesOut() {
        root.findViewById(R.id.optionLF).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        reply(50, bundle("epc", "LF0042"));
        // 16 seconds of idle runs past the read timeout; because the reply came first, no newer
        // dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog()); // answered in time: no alert
        assertFalse(progress.isShowing());

        root.findViewById(R.id.optionLF).performClick();
        // This time no reply comes, so the timeout replaces the progress dialog with the "Errore
        // di lettura" alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Errore di lettura", shadowOf(alert).getTitle().toString());
    }

    @Test
    @Config(application = LicenseApplication.class)
    public void nfcOptionReadsThroughTheDrawerActivity() {
        // The drawer activity needs a current licence with "Generale"; setting one keeps it from
        // starting the splash screen.
        JsonLicenseResponse licence = new JsonLicenseResponse();
        licence.modules = new HashMap<>(Map.of("Generale", true));
        ((LicenseApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
        ActivityController<ExampleDrawerActivity> drawer = Robolectric.buildActivity(ExampleDrawerActivity.class).setup();
        show(drawer.get(), caller).findViewById(R.id.optionNFC).performClick();
        // The NFC intent reaches the drawer activity through onNewIntent. It passes the text
        // record's content to the fragment's caller and closes the fragment's progress dialog.
        drawer.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{4}, new int[0], new Bundle[0], 0L))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("it", "OP-42"))}));
        assertEquals(List.of("OP-42"), codes);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the progress is over
    }
}
