/*
 * Runs addAccount in-process for tests. It grants the account-manager permission, creates the
 * app's authenticator service, calls the authenticator through its binder, and returns a future
 * that a response object fills. The authenticator answers through that response: an intent in the
 * result only opens a screen and leaves the future not done, while a result without one, or an
 * error, completes it. Completing stores the bundle or exception, marks the future done, then
 * posts the caller's callback to the main looper, so the callback runs only when the test runs
 * that looper.
 */
package com.telleza.host;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telleza.app.authentication.AuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the account system, which Robolectric's own account manager does not play: addAccount binds
 * the app's AuthenticatorService, hands the request to the authenticator it returns, starts the intent the
 * authenticator answers with, and answers the caller when that screen answers.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, final Activity activity,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        final Application app = RuntimeEnvironment.getApplication();
        // An authenticator built on AbstractAccountAuthenticator checks this permission on every
        // call and throws SecurityException without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Made before the response, whose initializer links the two.
        final Future future = new Future();
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                // The screen is started from the caller's activity, so on this path a null
                // activity throws NullPointerException and the future stays not done.
                if (intent != null) {
                    activity.startActivity(intent);
                } else {
                    future.answer(result, null);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Only ERROR_CODE_CANCELED becomes OperationCanceledException; every other code
                // becomes AuthenticatorException, and these are the two types getResult rethrows.
                future.answer(null, errorCode == AccountManager.ERROR_CODE_CANCELED
                        ? new OperationCanceledException(errorMessage) : new android.accounts.AuthenticatorException(errorMessage));
            }

            private void done() {
                if (callback != null) {
                    // Always the main looper; the handler given to addAccount is not used. Posting
                    // also means the callback runs after answer has set every field.
                    new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
                }
            }

            {
                // Instance initializer: it runs when the response is built, before the
                // authenticator can answer, so answer never finds onAnswer null.
                future.onAnswer = this::done;
            }
        };
        try {
            // If onBind returns a local stub, asInterface hands it back and the call runs on this
            // thread, so an authenticator that answers at once completes the future before
            // addAccount returns.
            IAccountAuthenticator.Stub.asInterface(binder)
                    .addAccount(response, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
        } catch (android.os.RemoteException e) {
            // RemoteException is checked and addAccount declares none, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return future;
    }

    /** The answer the caller reads. */
    private static class Future implements AccountManagerFuture<Bundle> {
        private Bundle result;
        private Exception error;
        /**
         * Set only by answer and never reset; a second answer would overwrite result and error.
         */
        private boolean done;
        private Runnable onAnswer;

        void answer(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
            this.done = true;
            // Runs last, after the fields are set, so whatever it triggers reads the finished
            // answer.
            onAnswer.run();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, android.accounts.AuthenticatorException {
            // Before any answer, error and result are both null, so this returns null at once
            // instead of blocking.
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                // Only onError sets an error other than a cancel, and it always makes an
                // AuthenticatorException for it, so this cast holds.
                throw (android.accounts.AuthenticatorException) error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, android.accounts.AuthenticatorException {
            // The timeout is ignored; like the untimed form, this never waits.
            return getResult();
        }
    }
}
