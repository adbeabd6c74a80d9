/*
 * Tests for the drawer shell as ExampleDrawerActivity hosts it, under LicenseApplication. start()
 * puts a licence in memory before building the host, so the host opens directly.
 * withoutALicenceTheSplashScreenGatesTheHost() instead drives the splash and login round trips by
 * hand. The other tests cover the drawer rows and menu button, the exit confirmation, the user
 * panel that depends on the "Login" module, and the additional info panel. They also cover the
 * context side sheet and NFC intents delivered to the receiver set with setNFCCaller.
 */
package it.ies.support.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.ExampleDrawerActivity;
import it.ies.spalshandlogin.LoginActivity;
import it.ies.spalshandlogin.SplashScreenActivity;
import it.ies.spalshandlogin.SplashScreenActivityTest;
import it.ies.support.R;
import it.ies.support.common.LicenseApplication;
import it.ies.support.components.IesSideMenuSheet;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

/** The drawer shell as the library example hosts it (behind the licence check: a licence is handed over). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class IesDrawerActivityTest {

    /**
     * Kept from the last start() so nfcTagsReachTheReceiver can deliver new intents to the running
     * host.
     */
    private ActivityController<ExampleDrawerActivity> controller;

    /**
     * Each name in modules is enabled on top of "Generale". The licence must be set before the
     * host is built, because the host reads it while starting.
     */
    private ExampleDrawerActivity start(String... modules) {
        JsonLicenseResponse licence = new JsonLicenseResponse();
        licence.messaggio = "OK";
        // Map.of is immutable, so it is copied into a HashMap for the put calls in the loop below.
        licence.modules = new java.util.HashMap<>(Map.of("Generale", true));
        for (String m : modules) licence.modules.put(m, true);
        ((LicenseApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
        controller = Robolectric.buildActivity(ExampleDrawerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // The row view is built from the adapter, and the position doubles as the id, which is
        // what the host's item listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void rowsAreShownAndASelectionReachesTheHost() {
        ExampleDrawerActivity activity = start();
        ListView list = activity.findViewById(R.id.listDrawer);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Mappa", text(list.getAdapter().getView(0, null, list), R.id.drawerName));
        // Row 2 is shown but reported as not enabled, so it cannot be selected.
        assertFalse(list.getAdapter().isEnabled(2));
        assertEquals("Esci", text(list.getAdapter().getView(3, null, list), R.id.drawerName));

        click(list, 1);
        assertEquals("Dati", activity.getSupportActionBar().getTitle());

        // the menu button closes the open drawer
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, but the menu button closes it with one. The clock is advanced,
        // computeScroll settles the drawer, and the looper is drained before the state is read.
        drawer.openDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.openMenu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Without a licence the host starts the splash screen and hands its result back, as Android would. */
    private static ShadowActivity.IntentForResult splash(ExampleDrawerActivity host) throws InterruptedException {
        // Takes the activity the host started for a result and checks that it is the splash
        // screen. The helper then runs the splash with the same intent until it finishes and
        // delivers its result code and intent back to the host, as the system would.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SplashScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, started.intent).setup().get();
        SplashScreenActivityTest.waitUntilFinishing(splash);
        shadowOf(host).receiveResult(started.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        return started;
    }

    @Test
    public void withoutALicenceTheSplashScreenGatesTheHost() throws Exception {
        LicenseApplication app = (LicenseApplication) RuntimeEnvironment.getApplication();
        // A stored licence expiring one year from today, with "Login" enabled. The splash accepts
        // it without contacting a server.
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit().putString("IES_LICENZA", String.format(
                "{\"messaggio\":\"OK\",\"expirationDate\":\"%s\",\"modules\":{\"Generale\":true,\"Login\":true}}",
                LocalDate.now().plusYears(1))).commit(); // accepted before; no server now
        ExampleDrawerActivity host = Robolectric.buildActivity(ExampleDrawerActivity.class).setup().get();
        splash(host);
        assertTrue(app.getCurrentLicense().IsModuleEnable("Login", false));
        assertEquals(View.VISIBLE, host.findViewById(R.id.layoutUsername).getVisibility());
        assertFalse(host.isFinishing());

        // Both the in-memory and the stored licence are cleared, so the second host's splash has
        // nothing to accept and starts LoginActivity for a result.
        app.setCurrentLicense(null);
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit().putString("IES_LICENZA", "").commit();
        ExampleDrawerActivity refused = Robolectric.buildActivity(ExampleDrawerActivity.class).setup().get();
        splash(refused); // nothing stored: the splash asks for the login
        ShadowActivity.IntentForResult login = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A successful login that returns an empty LICENSE_INFO still leaves the host without a
        // licence, so it finishes.
        shadowOf(refused).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("LICENSE_INFO", ""));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void theExitRowAsksThenGoesHome() {
        ExampleDrawerActivity activity = start();
        click(activity.findViewById(R.id.listDrawer), 3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title is "Esci da " followed by the host's getAppName(). Confirming starts the home
        // launcher intent and finishes the host.
        assertEquals("Esci da " + activity.getAppName(), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUserPanelNeedsTheLoginModule() {
        // Without the "Login" module the user panel stays hidden; start("Login") below shows it.
        assertEquals(View.GONE, start().findViewById(R.id.layoutUsername).getVisibility());

        ExampleDrawerActivity activity = start("Login");
        View panel = activity.findViewById(R.id.layoutUsername);
        assertEquals(View.VISIBLE, panel.getVisibility());
        User user = new User();
        user.Name = "mrossi";
        user.NomeOperatore = "Mario";
        user.CognomeOperatore = "Rossi";
        activity.setCurrentUser(user);
        // Mezzo is built from a cursor row with these columns. moveToFirst is needed because a new
        // cursor sits before its first row.
        MatrixCursor row = new MatrixCursor(new String[]{"ID", "Descrizione", "Targa", "t", "th", "s", "is", "c", "CategoriaDesc"});
        row.addRow(new Object[]{1, "", "AB123CD", null, null, null, null, "F", "Furgone"});
        row.moveToFirst();
        activity.setCurrentMezzo(new Mezzo(row));

        // The user is shown as surname then name, and the vehicle as plate followed by its
        // category description in brackets.
        assertEquals("Rossi Mario", text(panel, R.id.drawerUsername));
        assertEquals("AB123CD (Furgone)", text(panel, R.id.drawerFullName));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.drawerTruckerIcon).getVisibility());
        panel.performClick();
        assertEquals("Login operatore", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdditionalInfoPanelShowsTextAndPercentage() {
        ExampleDrawerActivity activity = start();
        View panel = activity.findViewById(R.id.layoutDatiInfo);
        // The panel stays hidden until info is set and reloadDrawer() is called.
        assertEquals(View.GONE, panel.getVisibility());

        activity.setAdditionalInfoBigText("Carico");
        activity.setAdditionalInfoPerc("75");
        activity.reloadDrawer();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Carico", text(panel, R.id.tv_additionalInfo_BigText));
        // Only the big text was set, so the small text view stays hidden.
        assertEquals(View.GONE, panel.findViewById(R.id.tv_additionalInfo_SmallText).getVisibility());
        assertEquals("75%", text(panel, R.id.tv_additionalInfo_progressText));
        assertEquals(75, ((ProgressBar) panel.findViewById(R.id.tv_additionalInfo_progressBar)).getProgress());

        // A value that is not a number shows "ND" instead of a percentage.
        activity.setAdditionalInfoPerc("n/d");
        activity.reloadDrawer();
        assertEquals("ND", text(panel, R.id.tv_additionalInfo_progressText));
        panel.performClick();
        assertEquals("Carico", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextButtonOpensTheSideSheet() {
        ExampleDrawerActivity activity = start();
        View button = activity.findViewById(R.id.openCtxMenu);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        IesSideMenuSheet sheet = (IesSideMenuSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet repeats the current action bar title. Picking its second item, "Filtra",
        // reaches the host and dismisses the sheet.
        assertEquals(activity.getSupportActionBar().getTitle(), text(sheet.getWindow().getDecorView(), R.id.screenTitle));
        ListView menu = sheet.findViewById(R.id.menu_list);
        assertEquals("Aggiorna", text(menu.getAdapter().getView(0, null, menu), R.id.menuText));
        click(menu, 1);
        assertEquals("Filtra", activity.getSupportActionBar().getTitle());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void nfcTagsReachTheReceiver() {
        ExampleDrawerActivity activity = start();
        List<String> read = new ArrayList<>();
        activity.setNFCCaller(read::add);
        // Tag id bytes 0x04, 0xA1, 0x0B; the last two intents below expect the receiver to get
        // this id as text.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x0B}, new int[0], new Bundle[0], 0L);

        Intent text = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("it", "OP-42"))});
        controller.newIntent(text);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag) // formatted, empty
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))}));

        // The text record yields its text "OP-42". The plain tag and the empty formatted tag both
        // yield the id in lowercase hex, without leading zeros, with a space after each byte: 0x04
        // gives "4 ", 0xA1 gives "a1 " and 0x0B gives "b ".
        assertEquals(List.of("OP-42", "4 a1 b ", "4 a1 b "), read);
    }
}
