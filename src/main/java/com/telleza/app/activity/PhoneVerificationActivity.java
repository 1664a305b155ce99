/*
 * Verifies the phone number passed in the starting Intent by getting a code to the user and
 * checking either what they type or what arrives by SMS. With SMS permission the code is sent by
 * SMS and each sent code is remembered in sentCodes, so a matching entry finishes without the
 * server; otherwise, or when sending fails for any reason but an invalid number, the server sends
 * the code and also verifies it. A 60-second countdown gates re-requests and marks a check as in
 * progress, which changes back handling. The activity finishes with RESULT_OK on success, 91 after
 * an invalid number, or 92 when the user skips.
 */
package com.telleza.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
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
import com.telleza.api.task.ApiPromise;
import com.telleza.api.task.TaskState;
import com.telleza.app.util.SmsUtils;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.telleza.app.util.component.dialog.MessageDialog;
import com.rey.material.widget.ProgressView;

import java.util.HashSet;
import java.util.Set;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

public class PhoneVerificationActivity extends SubscriptionActivity {

  private static final String TAG = PhoneVerificationActivity.class.getSimpleName();

  @BindView(R.id.info)
  TextView infoView;
  @BindView(R.id.request_verification_code)
  Button requestVerificationCodeButton;
  @BindView(R.id.sms_taking_too_long)
  Button smsTakingTooLongButton;
  @BindView(R.id.verify)
  Button verifyButton;
  @BindView(R.id.verification_code)
  EditText verificationCodeInput;
  @BindView(R.id.progress_view)
  ProgressView progressView;
  @BindView(R.id.sms_icon)
  ImageView smsIconView;
  @BindView(R.id.root)
  View rootView;

  /**
   * Same object as this; lets anonymous callbacks pass the activity to dialogs and UiUtils.
   */
  private PhoneVerificationActivity activity;

  /**
   * Created by startCountdown before any request is made, and read by cancelCountdown and
   * onDestroy.
   */
  private CountDownTimer countDownTimer;
  /**
   * True from the countdown's start until it finishes or is cancelled; while true, a back press
   * asks before leaving.
   */
  private boolean isChecking;

  private BroadcastReceiver smsReceiver;
  /**
   * Codes sent by this device's SMS requests; when non-empty verifyCode checks against it locally,
   * and when empty the server checks. Created only in startVerification.
   */
  private Set<String> sentCodes;

  private String phoneNumber;
  /**
   * From the SIGNUP extra, default false; it only picks the message in the SMS-taking-too-long
   * dialog.
   */
  private boolean isSignup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_verification);
    ButterKnife.bind(this);
    activity = this;
    // The rest of the flow waits until the permissions are held or the permission request is
    // answered.
    requestSmsPermissionsOrStart();
    UiUtils.setStatusBarColor(this, R.color.accent);
  }

  private void requestSmsPermissionsOrStart() {
    // All three SMS permissions must be held to start at once; if any is missing, all three are
    // requested together with request code 2, which onRequestPermissionsResult matches.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS },
          2);
    } else {
      startVerification();
    }
  }

  /**
   * The receiver is registered before the first request so a quickly arriving SMS is caught, and
   * the extras are read before requestVerificationCode uses phoneNumber.
   */
  private void startVerification() {
    sentCodes = new HashSet<>();
    showInitialInfo();
    readIntentExtras();
    registerSmsReceiver();
    requestVerificationCode();
  }

  private void showInitialInfo() {
    infoView.setVisibility(View.VISIBLE);
    requestVerificationCodeButton.setVisibility(View.VISIBLE);
    // A different message is shown when incoming SMS cannot be received or read, because then
    // onSmsReceived will not fill the code in.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      infoView.setText(getString(R.string.activity_phone_verification_will_receive_verification_code));
    }
  }

  private void readIntentExtras() {
    phoneNumber = getIntent().getStringExtra("PHONE");
    isSignup = getIntent().getBooleanExtra("SIGNUP", false);
  }

  private void registerSmsReceiver() {
    smsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onSmsReceived(intent);
      }
    };
    // Delivery of this broadcast needs RECEIVE_SMS, so without it the user must type the code.
    registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the countdown so onTick and onFinish do not touch views after destruction.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    // No receiver is registered while the permission request is still pending.
    if (smsReceiver != null) {
      unregisterReceiver(smsReceiver);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Verification starts whether or not the permissions were granted; requestCode checks SEND_SMS
    // again and uses the server when it is missing.
    if (requestCode == 2) {
      startVerification();
    }
  }

  /**
   * Gives the dialog listener a route to the inherited back behaviour without re-entering
   * onBackPressed, which would show the dialog again.
   */
  private void superBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onBackPressed() {
    // While a code request is in progress the user must confirm leaving; the wait button's
    // listener does nothing, and only the go-back button leaves.
    if (isChecking) {
      ActionDialog dialog = new ActionDialog(this,
          getString(R.string.activity_phone_verification_dialog_we_are_still_checking_your_number),
          getString(R.string.activity_phone_verification_dialog_we_are_still_checking_your_number_message));
      dialog.setPositiveButton(
          getString(R.string.activity_phone_verification_dialog_wait_a_little_more_button),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          });
      dialog.setNegativeButton(
          getString(R.string.activity_phone_verification_dialog_go_back_button),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              superBackPressed();
            }
          });
      dialog.show();
    } else {
      superBackPressed();
    }
  }

  @OnTextChanged(R.id.verification_code)
  void onVerificationCodeChanged() {
    // Verify is enabled only while the input is non-empty; an SMS fill-in also reaches this
    // through the text watcher.
    verifyButton.setEnabled(!TextUtils.isEmpty(verificationCodeInput.getText()));
  }

  @OnClick(R.id.verify)
  void onVerifyClick() {
    // Manual entry passes true so a mismatch shows a wrong-code dialog.
    verifyCode(verificationCodeInput.getText().toString(), true);
  }

  /**
   * Resolves with the marker "sent" or "invalid_number" instead of a code so
   * requestVerificationCode can tell the cases apart; any other failure hands this same promise to
   * requestCodeViaApi, which settles it.
   */
  private ApiPromise<String> sendSmsCode(final String phone) {
    final ApiPromise<String> promise = new ApiPromise<>();
    SmsUtils.requestPhoneVerification(this, phone)
        .done(new DoneCallback<String>() {
          @Override
          public void onDone(String code) {
            // Recording the code switches verifyCode to the local check.
            sentCodes.add(code);
            promise.resolve("sent");
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException e) {
            if ("sms.invalidNumber".equals(e.getKey())) {
              promise.resolve("invalid_number");
            } else {
              requestCodeViaApi(phone, promise);
            }
          }
        });
    return promise;
  }

  private void requestCodeViaApi(String phone, final ApiPromise<String> promise) {
    // The server checks the code it sends, so earlier codes sent by SMS no longer count.
    sentCodes.clear();
    // The server's result is passed on unchanged; requestVerificationCode treats any value other
    // than "sent" or "invalid_number" as a request error.
    apiClient.getUserService().requestPhoneVerification(phone)
        .done(new DoneCallback<String>() {
          @Override
          public void onDone(String code) {
            promise.resolve(code);
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException e) {
            promise.rejectWithError(e);
          }
        });
  }

  private ApiPromise<String> requestCode(String phone) {
    ApiPromise<String> promise;
    // The path is chosen by SEND_SMS alone, checked on every request, so a permission granted
    // later applies on the next resend.
    if (ActivityCompat.checkSelfPermission(this,
        Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
      promise = sendSmsCode(phone);
    } else {
      // Earlier SMS codes are dropped here too, so verifyCode falls through to the server.
      sentCodes.clear();
      promise = apiClient.getUserService().requestPhoneVerification(phone);
    }
    return promise;
  }

  @OnClick(R.id.request_verification_code)
  void requestVerificationCode() {
    // The countdown starts before the request so the button is disabled and progress shows at
    // once; error paths stop it through showRequestError.
    startCountdown();
    requestCode(phoneNumber)
        .done(new DoneCallback<String>() {
          @Override
          public void onDone(final String result) {
            if ("sent".equals(result)) {
              // After a successful SMS send, the skip option appears only once 15 seconds pass;
              // every new request hides it again in startCountdown.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  smsTakingTooLongButton.setVisibility(View.VISIBLE);
                }
              }, 15000);
            } else if ("invalid_number".equals(result)) {
              showRequestError(true);
            } else {
              showRequestError(false);
            }
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(final APIException e) {
            Log.e(TAG, "Error requesting phone number verification", e);
            showRequestError(false);
          }
        });
  }

  @OnClick(R.id.sms_taking_too_long)
  void onSMSTakingTooLongButtonClick() {
    // The message depends on isSignup; the skip button leaves with result 92 instead of RESULT_OK.
    ActionDialog dialog = new ActionDialog(this,
        getString(R.string.activity_phone_verification_dialog_title_sms_taking_too_long),
        getString(isSignup
            ? R.string.activity_phone_verification_dialog_message_sms_taking_too_long_signup
            : R.string.activity_phone_verification_dialog_message_sms_taking_too_long)
    );
    dialog.setPositiveButton(
        getString(R.string.activity_phone_verification_dialog_wait_a_little_more_button),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        });
    dialog.setNegativeButton(
        getString(R.string.activity_phone_verification_dialog_skip_this_step),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            setResult(92);
            finish();
          }
        });
    dialog.show();
  }

  private void showRequestError(boolean invalidNumber) {
    // Cancelling first resets the request button so the user can retry at once.
    cancelCountdown();
    String text = getString(invalidNumber
        ? R.string.activity_phone_verification_dialog_message_invalid_number
        : R.string.activity_phone_verification_dialog_message_error_requesting_code);
    MessageDialog messageDialog = new MessageDialog(activity, getString(R.string.activity_phone_verification_dialog_error_title), text);
    // Back presses and outside taps do not dismiss this dialog.
    messageDialog.setCancelable(false);
    messageDialog.show();
    if (invalidNumber) {
      // Only an invalid number ends the screen, with result 91 once the dialog is dismissed; other
      // request errors leave the user here to retry.
      messageDialog.setDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          setResult(91);
          finish();
        }
      });
    }
  }

  private void showProgress() {
    smsIconView.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);
    UiUtils.showProgress(activity);
  }

  private void hideProgress() {
    UiUtils.hideProgress(activity);
    progressView.setVisibility(View.GONE);
    smsIconView.setVisibility(View.VISIBLE);
  }

  private void startCountdown() {
    showProgress();
    smsTakingTooLongButton.setVisibility(View.GONE);
    requestVerificationCodeButton.setEnabled(false);
    // Runs 60000 ms with a tick every 1000 ms; a tick at 42700 ms remaining shows 42, because
    // integer division truncates.
    countDownTimer = new CountDownTimer(1000 * 60, 1000) {
      @Override
      public void onTick(long millis) {
        requestVerificationCodeButton.setText(getString(
            R.string.activity_phone_verification_seconds_remaining,
            (millis / 1000)
        ));
      }

      @Override
      public void onFinish() {
        // Reset shared by natural expiry and cancelCountdown: it clears isChecking, restores the
        // resend label and hides progress.
        isChecking = false;
        requestVerificationCodeButton.setEnabled(true);
        requestVerificationCodeButton.setText(
            getString(R.string.activity_phone_verification_resend_verification_code));
        hideProgress();
      }
    };
    countDownTimer.start();
    isChecking = true;
  }

  private void cancelCountdown() {
    // CountDownTimer.cancel does not call onFinish, so onFinish is called directly to run the same
    // reset.
    countDownTimer.cancel();
    countDownTimer.onFinish();
    isChecking = false;
  }

  private void onSmsReceived(Intent intent) {
    // Messages with no extractable code are ignored.
    String verificationCode = SmsUtils.extractVerificationCode(intent);
    if (verificationCode != null) {
      // Filling the field enables Verify through the text watcher; the code is then checked
      // without a wrong-code dialog.
      verificationCodeInput.setText(verificationCode);
      verifyCode(verificationCode, false);
    }
  }

  private void finishWithVerified() {
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Manual entry gets a dialog and a cleared field; an SMS mismatch instead only cancels the
   * countdown so the resend button becomes available.
   */
  private void showWrongCodeError(boolean showNotification) {
    if (showNotification) {
      MessageDialog messageDialog = new MessageDialog(activity,
          getString(R.string.activity_phone_verification_dialog_error_title),
          getString(R.string.activity_phone_verification_dialog_message_wrong_code));
      messageDialog.show();
      verificationCodeInput.setText("");
    } else {
      cancelCountdown();
    }
  }

  private void verifyCode(final String code, final boolean showNotification) {
    // Example: after an SMS send recorded "4821", the code "4821" finishes at once and "4812" is a
    // wrong code, both without a server call; once sentCodes is empty the server decides.
    if (!sentCodes.isEmpty()) {
      if (sentCodes.contains(code)) {
        finishWithVerified();
      } else {
        showWrongCodeError(showNotification);
      }
    } else {
      apiClient.getUserService().verifyPhone(phoneNumber, code)
          .done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
              finishWithVerified();
            }
          })
          .fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException e) {
              // Only the wrong-code key counts as a wrong code; other failures are logged and
              // shown as a general error on rootView.
              if ("user.phone.verify.wrongCode".equals(e.getKey())) {
                showWrongCodeError(showNotification);
              } else {
                Log.e(TAG, "Error verifying phone number", e);
                UiUtils.showError(rootView, e, getString(R.string.activity_phone_verification_dialog_verifying_number));
              }
            }
          })
          .progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState taskState) {
              // PENDING opens and PROCESSED closes a progress dialog keyed by TAG.
              if (TaskState.PENDING.equals(taskState)) {
                UiUtils.showProgressDialog(TAG, activity, R.string.activity_phone_verification_dialog_verifying_number);
              } else if (TaskState.PROCESSED.equals(taskState)) {
                UiUtils.dismissProgressDialog(TAG);
              }
            }
          });
    }
  }
}
