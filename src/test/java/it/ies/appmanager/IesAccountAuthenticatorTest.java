/*
 * Checks what AccountManager returns for the it.ies.authenticator type. Adding an account yields a
 * login intent rather than an account. getAuthToken gives one of three answers depending on what
 * the account stores. The steps build on one account in order: first nothing stored, then a
 * password, then a saved token.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The authenticator as the system reaches it: through AuthenticatorService, for the type of its XML. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SistemaAccount.class)
public class IesAccountAuthenticatorTest {

    private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    private final Account account = new Account("mario", "it.ies.authenticator");

    /**
     * The token is requested with no activity, so any login intent comes back inside the bundle
     * under KEY_INTENT instead of being started; getResult blocks until the answer is ready.
     */
    private Bundle token() throws Exception {
        return accountManager.getAuthToken(account, "Accesso Completo", null, (Activity) null, null, null).getResult();
    }

    @Test
    public void addAccountAndGetAuthTokenAnswers() throws Exception {
        // No account exists yet after addAccount; the answer is only the IesAuthActivity intent
        // carrying the adding flag, the account type and the auth type.
        Bundle nuovo = accountManager.addAccount("it.ies.authenticator", "Accesso Completo", null, null, null, null, null).getResult();
        Intent login = nuovo.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(IesAuthActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        assertEquals("it.ies.authenticator", login.getStringExtra("ACCOUNT_TYPE"));
        assertEquals("Accesso Completo", login.getStringExtra("AUTH_TYPE"));

        // an account with neither token nor password is asked for again
        accountManager.addAccountExplicitly(account, null, null);
        Intent ancora = token().getParcelable(AccountManager.KEY_INTENT);
        assertTrue(ancora.getBooleanExtra("COME_FROM_ACCOUNT_MANAGER", false));
        // With neither password nor token stored, the bundle holds only the login intent and no
        // token.
        assertNull(token().getString(AccountManager.KEY_AUTHTOKEN));

        accountManager.setPassword(account, "segreta");
        // Once a password is stored but no token, the answer is the literal "OK".
        assertEquals("OK", token().getString(AccountManager.KEY_AUTHTOKEN));

        // A token saved for the auth type is returned exactly as stored, here a JSON message,
        // together with the account name.
        accountManager.setAuthToken(account, "Accesso Completo", "{\"messaggio\":\"OK\"}");
        assertEquals("{\"messaggio\":\"OK\"}", token().getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("mario", token().getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
