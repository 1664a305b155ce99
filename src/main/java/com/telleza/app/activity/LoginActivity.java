/*
 * Shows a returning user's avatar and greeting and signs them in with a typed password. onCreate
 * binds the views, then loadUser reads the user id from the launching intent and closes the screen
 * if none was passed. The login button stays disabled until the password reaches four characters;
 * a click submits the intent's auth value and the password through AccountSession and, on success,
 * returns result code 10 with a login intent. Progress callbacks show and dismiss a wait dialog
 * keyed by this class's tag.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.UiUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class LoginActivity extends SubscriptionActivity {
    private final static String TAG = LoginActivity.class.getSimpleName();

    @BindView(R.id.root)
    View rootView;

    @BindView(R.id.avatar)
    ImageView avatarView;

    @BindView(R.id.welcome_back)
    TextView welcomeView;

    @BindView(R.id.password)
    EditText passwordInput;

    @BindView(R.id.login)
    Button loginButton;

    /**
     * Holds this activity so the anonymous promise callbacks can pass it to the tracker and dialog
     * helpers.
     */
    private LoginActivity activity;

    /**
     * Set only by loadUser when an id was passed; the forgot-password handler reads it.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Binding must come before loadUser, which writes to avatarView, welcomeView and
        // loginButton.
        ButterKnife.bind(this);

        activity = this;

        loadUser();
    }

    private void loadUser() {
        // -1 is the default when the extra is absent and is taken as no user, which ends the
        // activity.
        Long userId = getIntent().getLongExtra("AUTH_ID", -1);

        if (userId != -1) {
            user = application.getUser(userId);
            AvatarLoader.loadAvatar(user, avatarView, (int) getResources().getDimension(R.dimen.avatar_extra_large));
            welcomeView.setText(getString(R.string.activity_login_welcome_back, user.getFirstName()));
            // Starts disabled because the password field is still empty.
            setLoginButtonEnabled(false);
        } else {
            finish();
        }
    }

    private void setLoginButtonEnabled(boolean buttonEnabled) {
        loginButton.setEnabled(buttonEnabled);
        // Setting both enabled and clickable keeps the button from looking or acting active while
        // the password is too short.
        loginButton.setClickable(buttonEnabled);
    }

    @OnTextChanged(R.id.password)
    void onPasswordChanged(CharSequence s) {
        // Runs on every edit; for example "abc" (3) keeps the button disabled, "abcd" (4) enables
        // it, and deleting back to 3 disables it again.
        if (s.toString().length() >= 4) {
            setLoginButtonEnabled(true);
        } else {
            setLoginButtonEnabled(false);
        }
    }

    @OnClick(R.id.forgot_password)
    void onForgotPasswordClick() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Passes the id of the user loaded in loadUser.
        intent.putExtra("USER_ID", user.getId());
        startActivity(intent);
    }

    @OnClick(R.id.login)
    void onLoginClick() {
        UiUtils.hideKeyboard(this);

        String password = passwordInput.getText().toString();
        // The auth value and type come from the launching intent; only the password is typed on
        // this screen.
        String authValue = getIntent().getStringExtra("AUTH_VALUE");
        String authType = getIntent().getStringExtra("AUTH_TYPE");

        AccountSession.getInstance(this).loginWithCredentials(this, authValue, password).done(new DoneCallback<User>() {
            @Override
            public void onDone(User signedInUser) {
                AnalyticsTracker.trackLogin(activity);

                Intent intent = AccountSession.buildLoginIntent(authType, authValue, password);

                // Result code 10 with the intent built from type, value and password is set only
                // on the success path, just before the screen closes.
                setResult(10, intent);
                finish();
            }
        }).fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException error) {
                Log.e(TAG, "Error authenticating user account", error);
                UiUtils.showError(rootView, error, getString(R.string.message_authentication_error));
            }
        }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState state) {
                // PENDING opens the dialog and PROCESSED closes it; both use TAG as the key so the
                // same dialog is dismissed.
                if (TaskState.PENDING.equals(state)) {
                    UiUtils.showProgressDialog(TAG, activity, R.string.dialog_wait_a_moment);
                } else if (TaskState.PROCESSED.equals(state)) {
                    UiUtils.dismissProgressDialog(TAG);
                }
            }
        });
    }
}
