/*
 * A bound service that, on each bind, creates an AccountAuthenticator and returns its binder to
 * the system.
 */
package com.telleza.app.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		return authenticator.getIBinder();
	}
}
