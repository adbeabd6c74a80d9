package it.ies.appmanager.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cn.pda.serialport.SerialPort;
import it.ies.appmanager.R;
import it.ies.spalshandlogin.LoginActivity;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.services.IesMessengerManager;

@RunWith(RobolectricTestRunner.class)
public class IesCommunicatorServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Test
    public void clientGetsTheReadersDataUnlessTheReaderIsDisabled() throws Exception {
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("ax6737_65_n");
        ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putString("LICENSE_INFO", new Gson().toJson(new Gson().fromJson(String.format(
                        "{\"messaggio\":\"OK\",\"expirationDate\":\"%s\",\"modules\":{\"General\":true}}",
                        LocalDate.now().plusYears(1)), Object.class))).commit();
        IesCommunicatorService service = Robolectric.setupService(IesCommunicatorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.appmanager", IesCommunicatorService.class.getName()), service.onBind(new Intent()));

        IesMessengerManager client = new IesMessengerManager(ctx, new IesMessengerManager.OnNewMessageResponse() {
            public void onNewMessageReceived(int msg_id, Bundle msg_value) {
                replies.add(msg_id + " " + msg_value.getString(msg_id == 44 ? "value" : "epc"));
            }
            public void onServiceConnected() {}
            public void onServiceDisconnected() {}
        });
        client.doBindService();
        shadowOf(Looper.getMainLooper()).idle();

        client.SendMessage(IesMessengerManager.MSG_READ_HW_BARCODE, null);
        shadowOf(Looper.getMainLooper()).idle();
        ctx.sendBroadcast(new Intent("android.rfid.INPUT").putExtra("data", "8001234567890"));
        assertEquals("44 8001234567890", next());

        UhfReader.TAGS.add(new TagModel(new byte[]{(byte) 0xE2, 0x00, 0x12, (byte) 0xAB}, -60));
        client.SendMessage(IesMessengerManager.MSG_READ_UHF, new Bundle());
        assertEquals("46 E20012AB", next());

        SerialPort.cardInField = "\u00020A1B2C3D4E5F\r\n\u0003".getBytes(StandardCharsets.US_ASCII);
        client.SendMessage(IesMessengerManager.MSG_READ_LF, new Bundle());
        assertEquals("50 0A1B2C3D4E", next());
        SerialPort.cardInField = null;

        ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putBoolean("LETTORE_UHF_ENABLED", false).commit();
        UhfReader.TAGS.add(new TagModel(new byte[]{0x01}, -50));
        client.SendMessage(IesMessengerManager.MSG_READ_UHF, new Bundle());
        assertNull(next(500));
        UhfReader.TAGS.clear();
    }

    /** LoginActivity asks for the accounts as soon as it is connected, before it has registered. */
    @Test
    public void loginActivityOffersTheAccountsOfTheAppManager() {
        AccountManager accounts = AccountManager.get(ctx);
        accounts.addAccountExplicitly(new Account("mario", "it.ies.authenticator"), "segreta", null);
        accounts.addAccountExplicitly(new Account("luca", "it.ies.authenticator"), "nascosta", null);
        IesCommunicatorService service = Robolectric.setupService(IesCommunicatorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.appmanager", IesCommunicatorService.class.getName()), service.onBind(new Intent()));

        Robolectric.buildActivity(LoginActivity.class, new Intent(ctx, LoginActivity.class).putExtra("IES_THEME",
                new Gson().toJson(new IesThemeInfo(android.R.style.Theme_Material_Dialog, -1, -1, -1, "")))).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup choices = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++)
            shown.add(((TextView) choices.getChildAt(i)).getText().toString().trim());
        assertEquals(List.of("Nessuna", "Account: mario", "Account: luca"), shown);
    }

    private String next() throws InterruptedException {
        return next(5000);
    }

    private String next(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = replies.poll();
            if (reply != null)
                return reply;
            Thread.sleep(20);
        }
        return null;
    }
}
