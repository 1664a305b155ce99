// Stand-in for the vehicle platform's account sign-in (the service whose vehicles the API's
// /vehicles/vinli endpoints list). No such account service can be reached here: sign-in succeeds
// at once with the token of the account this device is signed in to, made locally unless a test
// signs the device in to a known account with setToken.
package vehicle.auth;

import android.app.Activity;

import java.util.UUID;

public final class VehicleSignIn {

    public interface Callback {
        void onSignedIn(String token);
    }

    private static String token = UUID.randomUUID().toString();

    private VehicleSignIn() {
    }

    /** Signs this device in to the vehicle account with the given access token. */
    public static void setToken(String accountToken) {
        token = accountToken;
    }

    public static void signIn(Activity activity, Callback callback) {
        callback.onSignedIn(token);
    }
}
