/*
 * Binds the service to the IBinder of a new IesAccountAuthenticator, which creates a fresh
 * authenticator on every bind.
 */
package it.ies.appmanager.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.ies.appmanager.IesAccountAuthenticator;

public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        IesAccountAuthenticator authenticator = new IesAccountAuthenticator(this);
        return authenticator.getIBinder();
    }

}
