package com.telleza.app.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.telleza.app.activity.SubscriptionActivity;

/**
 * Base activity for all activities that are shown during authentication. Holds and returns the result of
 * authentication to the {@link com.telleza.app.authentication.AccountAuthenticator}.
 *
 */
public class AuthActivity  extends SubscriptionActivity {

	private AccountAuthenticatorResponse response;

	private Bundle result;

	public final void setPendingResult(Bundle result) {
		this.result = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.response = getIntent().getParcelableExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

		if (response != null) {
			// Tells the account manager that this activity is still handling the request.
			response.onRequestContinued();
		}
	}

	@Override
	public void finish() {
		// The account manager expects a success/failure response for an add
		// new account request
		if (response != null) {
			// If no result was set through setPendingResult, finishing reports the request as
			// canceled.
			if (result != null) {
				response.onResult(result);
			} else {
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so the account manager gets only one answer, even if finish runs again.
			response = null;
		}

		super.finish();
	}
}
