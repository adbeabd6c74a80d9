/*
 * addAccount and getAuthToken both go through chiedi. Each wraps its own arguments in a Richiesta
 * lambda, and chiedi looks up the bound authenticator for the account type and hands it a response
 * object that completes a Futuro. A callback, if given, is posted to the caller's handler looper,
 * or to the main looper, once that Futuro completes.
 */
package it.ies.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The system's account service as Android runs it (Robolectric's AccountManager never calls an
 * authenticator): addAccount and getAuthToken go to the service of the package that declares, with
 * the android.accounts.AccountAuthenticator filter and XML, the account type; an intent it answers
 * is started from the caller's activity and the request ends with what that activity hands back.
 * Accounts, passwords and tokens stay Robolectric's. For @Config(shadows = SistemaAccount.class).
 */
@Implements(AccountManager.class)
public class SistemaAccount extends ShadowAccountManager {

    /**
     * Keeps chiedi the same for both requests: each caller supplies only the authenticator call,
     * given the bound authenticator and the response to report to.
     */
    interface Richiesta {
        void invia(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse risposta) throws RemoteException;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features, Bundle options,
                                                      Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // A null options bundle is replaced by an empty one before it reaches the authenticator;
        // getAuthToken does the same.
        return chiedi(accountType, activity, callback, handler, (a, r) -> a.addAccount(r, accountType, authTokenType, features, options == null ? new Bundle() : options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return chiedi(account.type, activity, callback, handler, (a, r) -> a.getAuthToken(r, account, authTokenType, options == null ? new Bundle() : options));
    }

    private AccountManagerFuture<Bundle> chiedi(String type, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler, Richiesta richiesta) {
        Futuro futuro = new Futuro();
        // The response decides how the request ends. A result with KEY_INTENT, when there is a
        // caller activity, starts that intent and leaves the future pending. Any other result,
        // including null or an intent with no activity, completes the future with the bundle as it
        // is.
        IAccountAuthenticatorResponse risposta = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                Intent intent = bundle == null ? null : bundle.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null)
                    activity.startActivity(intent); // the request goes on in the started activity
                else
                    futuro.complete(bundle);
            }

            @Override
            public void onRequestContinued() {
            }

            // getResult later rethrows this as an AuthenticatorException wrapping the
            // ExecutionException from get.
            @Override
            public void onError(int code, String message) {
                futuro.completeExceptionally(new AuthenticatorException(message));
            }
        };
        // Registered before the request is sent, so the callback also fires when the authenticator
        // answers synchronously. whenComplete runs on whichever thread completes the future, and
        // the post moves callback.run onto the looper.
        if (callback != null)
            futuro.whenComplete((b, e) -> new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper()).post(() -> callback.run(futuro)));
        // If no authenticator is found, binding fails or the call throws, the future completes
        // exceptionally; the caller gets no exception.
        try {
            richiesta.invia(authenticator(type), risposta);
        } catch (Exception e) {
            futuro.completeExceptionally(new AuthenticatorException(e));
        }
        return futuro;
    }

    /** Binds the service whose authenticator XML names the type, as the system does. */
    private static IAccountAuthenticator authenticator(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system holds it
        // Only services in the app's own package are searched, so a type declared by another
        // package ends in the exception below.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.accounts.AccountAuthenticator");
            while (xml != null && xml.next() != XmlResourceParser.START_TAG) ;
            if (xml != null && type.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
                // The service is created through Robolectric's lifecycle and its onBind binder is
                // wrapped as an IAccountAuthenticator. Every request creates a new service
                // instance.
                Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(cls, bind).create().get().onBind(bind));
            }
        }
        // chiedi turns this into an exceptionally completed future instead of letting it reach the
        // caller.
        throw new AuthenticatorException("no authenticator for " + type);
    }

    /**
     * The future handed to AccountManager callers. getResult with no timeout waits at most 30
     * seconds, and a timeout, an interruption or a failure all surface as AuthenticatorException.
     */
    private static class Futuro extends CompletableFuture<Bundle> implements AccountManagerFuture<Bundle> {
        @Override
        public Bundle getResult() throws AuthenticatorException {
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            try {
                return super.get(timeout, unit);
            } catch (Exception e) {
                throw new AuthenticatorException(e);
            }
        }
    }
}
