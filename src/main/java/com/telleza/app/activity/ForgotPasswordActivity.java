/*
 * Screen that lets a known user ask for password reset instructions by email or by text message.
 * It looks up the user from the USER_ID intent extra when the screen is created and again on each
 * resume, and closes itself if no user is found. A user without an email hides the email button,
 * and a user without a phone hides the text button. Either button sends a reset request for the
 * chosen channel. While the request is pending a progress indicator shows and both buttons are
 * disabled. On success the form is swapped for a confirmation that names the address or number
 * used, and on failure an error is shown.
 */
package com.telleza.app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.util.UiUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class ForgotPasswordActivity extends SubscriptionActivity {

  private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

  /**
   * Lets the anonymous callbacks below refer to the activity, since inside them `this` is the
   * callback object.
   */
  private ForgotPasswordActivity activity;

  @BindView(R.id.root) View rootView;

  @BindView(R.id.send_instructions)
  View sendInstructionsView;

  @BindView(R.id.instructions_sent)
  View instructionsSentView;

  @BindView(R.id.email_me)
  Button emailMeButton;

  @BindView(R.id.text_me)
  Button textMeButton;

  @BindView(R.id.sent_with_success)
  TextView sentWithSuccessView;

  /**
   * Set by loadUser and read by the click handlers and their done callbacks at the moment each one
   * runs.
   */
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_forgot_password);
    // Binding must come before initViews, because updateContactButtons sets the visibility of the
    // bound buttons.
    ButterKnife.bind(this);

    activity = this;
    initViews();
    UiUtils.setStatusBarColor(this, R.color.accent);
  }

  // Lifecycle

  @Override
  protected void onResume() {
    super.onResume();

    // Reloading on each resume picks up the user again after the screen returns, and it closes the
    // screen if the user is gone; button visibility is not recomputed here.
    loadUser();
  }

  // Internal

  // Loads the user passed in the intent; closes the screen when it is missing
  private boolean loadUser() {
    // A missing extra yields -1, which is still passed to getUser.
    long userId = getIntent().getLongExtra("USER_ID", -1);
    user = application.getUser(userId);

    if (user == null) {
      // Returning false lets initViews skip updateContactButtons, which would otherwise
      // dereference a null user.
      finish();
      return false;
    }

    return true;
  }

  /**
   * Only hides buttons and never shows them again; a user with neither an email nor a phone is
   * left with neither button.
   */
  private void updateContactButtons() {
    if (user.getEmail() == null) {
      emailMeButton.setVisibility(View.GONE);
    }

    if (user.getPhone() == null) {
      textMeButton.setVisibility(View.GONE);
    }
  }

  private void initViews() {
    if (loadUser()) {
      updateContactButtons();
    }
  }

  /**
   * The contact point is inserted into the confirmation string, so the user sees where the
   * instructions were sent.
   */
  private void showSentInstructions(String contactPoint) {
    sendInstructionsView.setVisibility(View.GONE);
    instructionsSentView.setVisibility(View.VISIBLE);

    sentWithSuccessView.setText(getString(
        R.string.activity_forgot_password_instructions_sent, contactPoint));
  }

  /**
   * Both buttons are switched together, so one channel cannot start a second request while a
   * request on either channel is pending.
   */
  private void setButtonsEnabled(boolean enabled) {
    emailMeButton.setEnabled(enabled);
    textMeButton.setEnabled(enabled);
  }

  // Click Events

  @OnClick(R.id.go_back)
  void onGoBackClick() {
    finish();
  }

  @OnClick(R.id.email_me)
  void onEmailMeClick() {
    // Sends the reset request over the "email" channel, then attaches done, fail and progress
    // callbacks to the returned promise.
    apiClient.getUserService()
        .requestPasswordReset(user, "email")
        .done(new DoneCallback<Void>() {
          @Override
          public void onDone(Void aVoid) {
            showSentInstructions(user.getEmail());
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException e) {
            Log.e(TAG, "Error sending forgot password instructions to user email", e);
            UiUtils.showError(rootView, e,
                getString(R.string.activity_forgot_password_message_error_sending_instructions));
          }
        })
        .progress(new ProgressCallback<TaskState>() {
          @Override
          public void onProgress(TaskState state) {
            // Only PENDING and PROCESSED are handled; any other state leaves the progress
            // indicator and the buttons unchanged.
            if (TaskState.PENDING.equals(state)) {
              UiUtils.showProgress(activity);

              setButtonsEnabled(false);
            } else if (TaskState.PROCESSED.equals(state)) {
              UiUtils.hideProgress(activity);

              setButtonsEnabled(true);
            }
          }
        });
  }

  @OnClick(R.id.text_me)
  void onTextMeClick() {
    // Same flow as onEmailMeClick, with "phone" as the channel; on success the confirmation shows
    // the phone number instead of the email.
    apiClient.getUserService()
        .requestPasswordReset(user, "phone")
        .done(new DoneCallback<Void>() {
          @Override
          public void onDone(Void aVoid) {
            showSentInstructions(user.getPhone());
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException e) {
            Log.e(TAG, "Error sending forgot password instructions to user phone", e);
            UiUtils.showError(rootView, e,
                getString(R.string.activity_forgot_password_message_error_sending_instructions));
          }
        })
        .progress(new ProgressCallback<TaskState>() {
          @Override
          public void onProgress(TaskState state) {
            if (TaskState.PENDING.equals(state)) {
              UiUtils.showProgress(activity);
              setButtonsEnabled(false);
            } else if (TaskState.PROCESSED.equals(state)) {
              UiUtils.hideProgress(activity);
              setButtonsEnabled(true);
            }
          }
        });
  }

}
