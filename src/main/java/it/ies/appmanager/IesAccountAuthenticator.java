/*
 * Account authenticator for the it.ies account type, giving the system AccountManager an entry
 * point to this app. Adding an account, and asking for a token when none can be produced, both
 * return a bundle whose KEY_INTENT points to IesAuthActivity, so the system opens that login
 * screen. getAuthToken reuses a cached token or, when a password is stored, issues a fixed one.
 * The other operations return null.
 */
package it.ies.appmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class IesAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used to build the login intents and to reach AccountManager.
     */
    private final Context mContext;

    public IesAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String s, String s1, String[] strings, Bundle bundle){

        final Intent intent = new Intent(mContext, IesAuthActivity.class);
        intent.putExtra("ACCOUNT_TYPE", s);
        intent.putExtra("AUTH_TYPE", s1);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // Passing the response lets the login activity report its result back to the waiting
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);

        final Bundle bundle1 = new Bundle();
        bundle1.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle1;


    }

    /**
     * Reached only from getAuthToken, when neither a cached token nor a stored password is
     * available.
     */
    private Bundle getNewUser(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(mContext, IesAuthActivity.class);
        intent.putExtra("COME_FROM_ACCOUNT_MANAGER", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle retVal = new Bundle();
        retVal.putParcelable(AccountManager.KEY_INTENT, intent);
        return retVal;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle){
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        AccountManager mAccountManager = AccountManager.get(mContext);
        // Reads a token cached by AccountManager without calling back into this authenticator.
        String authToken = mAccountManager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            final String password = mAccountManager.getPassword(account);
            if (password != null) {
                // no server check, a fixed token is used
                authToken = "OK";
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // No token and no stored password: the caller is sent to the login screen instead.
        return getNewUser(response);

    }

    @Override
    public String getAuthTokenLabel(String s){
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle){
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings){
        return null;
    }
}
