/*
 * Shows the signed-in user's profile and lets each field be edited in a dialog, sending every
 * change to the user service. onCreate binds the views and fills them from the application's
 * current user; if there is no current user, the activity finishes. Name and email edits go
 * through updateField, which sends a User holding only the id and the changed field. On success it
 * updates the view and the current user, and it settles its own ApiPromise so that callers can
 * chain re-authentication onto it. A non-empty phone edit first goes to PhoneVerificationActivity
 * (request 9) and is saved only when that returns OK. Choosing a new avatar needs permissions
 * (request 3). The picker result (8) is sent on to cropping, and the cropped result (69) is
 * uploaded.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.ApiPromise;
import com.telleza.api.task.TaskState;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ChangePasswordDialog;
import com.telleza.app.util.component.dialog.EditDialog;
import com.telleza.app.util.component.dialog.EditPhoneDialog;

import java.io.IOException;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

public class UserProfileActivity extends SubscriptionActivity
    implements ChangePasswordDialog.PasswordChangeListener {
  private static final String TAG = UserProfileActivity.class.getSimpleName();

  @BindView(R.id.root) View rootView;
  @BindView(R.id.collapsing_toolbar) CollapsingToolbarLayout collapsingToolbar;
  @BindView(R.id.avatar) ImageView avatarView;
  @BindView(R.id.first_name) TextView firstNameView;
  @BindView(R.id.last_name) TextView lastNameView;
  @BindView(R.id.phone) TextView phoneView;
  @BindView(R.id.email) TextView emailView;

  /**
   * Points at this activity, so anonymous callbacks can pass it where their own this would be the
   * callback object.
   */
  private UserProfileActivity activity;
  private User user;
  /**
   * Holds the submitted phone number from onEditPhone until savePhoneNumber reads it. For a
   * verified number, that happens after request 9 returns.
   */
  private String phoneNumber;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_profile);
    // Binding has to come before refreshProfile, because populateFields and updateAvatar write to
    // the bound views.
    ButterKnife.bind(this);
    activity = this;
    refreshProfile();
    UiUtils.hideKeyboard(this);
    collapsingToolbar.setTitle(getString(R.string.activity_title_your_profile));
  }

  /**
   * Reloads user from the application. It returns false and finishes the activity when nobody is
   * signed in, so callers can skip work that reads user.
   */
  private boolean loadUser() {
    user = application.getCurrentUser();

    if (user == null) {
      finish();
      return false;
    }

    return true;
  }

  private void updateAvatar() {
    AvatarLoader.loadAvatar(user, avatarView, AppUtils.getScreenWidth(this), AppUtils.dpToPx(220));
  }

  private void populateFields() {
    firstNameView.setText(user.getFirstName());
    lastNameView.setText(user.getLastName());
    phoneView.setText(user.getPhone());
    emailView.setText(user.getEmail());
  }

  private void refreshProfile() {
    if (loadUser()) {
      updateAvatar();
      populateFields();
    }
  }

  /**
   * Only reloads user, so a signed-out user closes the screen on return. The fields are not filled
   * in again here.
   */
  @Override protected void onResume() {
    super.onResume();
    loadUser();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_user_profile, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.change_avatar:
        // The picker opens here only when checkAndRequestPermissions returns true. Otherwise
        // onRequestPermissionsResult opens it for request code 3 once they are granted.
        if (AppUtils.checkAndRequestPermissions(this)) AvatarLoader.pickImage(this);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The picker opens for request code 3, once every permission asked for was granted.
    if (requestCode == 3 && AppUtils.arePermissionsGranted(grantResults)) AvatarLoader.pickImage(this);
  }

  /**
   * Only RESULT_OK results are handled, so a cancelled pick, crop or verification does nothing.
   * Request 8 (image picked) starts cropping, 9 (phone verified) saves phoneNumber, and 69 (crop
   * done) uploads the bitmap.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 8:
          AvatarLoader.cropImage(this, data, true);
          break;
        case 9:
          savePhoneNumber();
          break;
        case 69:
          try {
            uploadAvatar(AvatarLoader.getBitmapFromIntent(data));
          } catch (IOException e) {
            Log.e(TAG, "Error loading cropped image", e);
            UiUtils.showSnackbar(rootView,
                getString(R.string.message_error_loading_cropped_image));
          } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory error occurred while loading cropped image", e);
            UiUtils.showToast(this,
                getString(R.string.message_out_of_memory_while_loading_cropped_image));
          }
          break;
      }
    }
  }

  /**
   * Pre-fills the dialog with the current first name. The value is sent only when the dialog
   * reports submitted.
   */
  @OnClick(R.id.edit_first_name) void onEditFirstName() {
    EditDialog dialog =
        new EditDialog(this, getString(R.string.first_name), firstNameView.getText().toString(),
            "NAME");
    dialog.setListener(new EditDialog.OnValueSubmitListener() {
      @Override public void onSubmit(boolean submitted, String value) {
        if (submitted) updateField(firstNameView, value);
      }
    });
    dialog.show();
  }

  @OnClick(R.id.edit_last_name) void onEditLastName() {
    EditDialog dialog =
        new EditDialog(this, getString(R.string.last_name), lastNameView.getText().toString(),
            "NAME");
    dialog.setListener(new EditDialog.OnValueSubmitListener() {
      @Override public void onSubmit(boolean submitted, String value) {
        if (submitted) updateField(lastNameView, value);
      }
    });
    dialog.show();
  }

  /**
   * Blocks a change only when both the new value and the other contact field are empty. For
   * example, clearing the phone while the email shows text is valid, but clearing it while the
   * email is also blank shows a snackbar and returns false.
   */
  private boolean validateContact(String newValue, TextView disjunctiveField) {
    boolean valid = true;

    if (TextUtils.isEmpty(newValue) && TextUtils.isEmpty(disjunctiveField.getText())) {
      valid = false;
      UiUtils.showSnackbar(rootView,
          getString(R.string.activity_user_profile_cannot_leave_phone_and_email_blank));
    }

    return valid;
  }

  /**
   * A non-empty number goes to verification before it is saved. An empty number (allowed only if
   * an email exists) is saved at once through savePhoneNumber.
   */
  @OnClick(R.id.edit_phone) void onEditPhone() {
    EditPhoneDialog dialog =
        new EditPhoneDialog(this, getString(R.string.phone), phoneView.getText().toString());
    dialog.setListener(new EditPhoneDialog.OnPhoneSubmitListener() {
      @Override public void onPhoneSubmitted(boolean submitted, String value) {
        if (submitted && validateContact(value, emailView)) {
          activity.phoneNumber = value;

          if (!TextUtils.isEmpty(value)) {
            startPhoneVerification();
          } else {
            savePhoneNumber();
          }
        }
      }
    });
    dialog.show();
  }

  @OnClick(R.id.edit_email) void onEditEmail() {
    EditDialog dialog =
        new EditDialog(this, getString(R.string.email), emailView.getText().toString(),
            "EMAIL");
    dialog.setListener(new EditDialog.OnValueSubmitListener() {
      // After a successful update, a session that signs in by email must re-authenticate. A
      // cleared email switches it to the phone shown on screen, and a new email re-authenticates
      // with that address.
      @Override public void onSubmit(boolean submitted, final String value) {
        if (submitted && validateContact(value, phoneView)) {
          updateField(emailView, value).done(new DoneCallback<Void>() {
            @Override public void onDone(Void result) {
              AccountSession session = AccountSession.getInstance(activity);

              if ("EMAIL".equals(session.getStoredAuthType())) {
                if (value.isEmpty()) {
                  session.reauthenticateWith(activity, phoneView.getText().toString(), true);
                } else {
                  session.reauthenticate(activity, value);
                }
              }
            }
          });
        }
      }
    });
    dialog.show();
  }

  @OnClick(R.id.change_password) void onChangePassword() {
    ChangePasswordDialog dialog =
        new ChangePasswordDialog(this, getString(R.string.activity_user_profile_change_password));
    dialog.setListener(this);
    dialog.show();
  }

  /**
   * Called by ChangePasswordDialog. The stored session password is replaced only after the server
   * accepts the change, so a failed request leaves the old one in place.
   */
  @Override public void onPasswordChanged(String password, final String newPassword) {
    apiClient.getUserService().changePassword(password, newPassword).done(new DoneCallback<Void>() {
      @Override public void onDone(Void result) {
        AccountSession.getInstance(activity).setStoredPassword(newPassword);
      }
    }).fail(new FailCallback<APIException>() {
      @Override public void onFail(APIException error) {
        Log.e(TAG, "Error changing password", error);
        UiUtils.showError(rootView, error,
            getString(R.string.activity_user_profile_message_error_changing_your_password));
      }
    }).progress(new ProgressCallback<TaskState>() {
      // The progress dialog is keyed by TAG: it is shown while the request is PENDING and
      // dismissed once it is PROCESSED, whether the request succeeded or failed.
      @Override public void onProgress(TaskState state) {
        if (TaskState.PENDING.equals(state)) {
          UiUtils.showProgressDialog(TAG, activity, R.string.activity_user_profile_dialog_changing_password);
        } else if (TaskState.PROCESSED.equals(state)) {
          UiUtils.dismissProgressDialog(TAG);
        }
      }
    });
  }

  /**
   * Returns a separate promise that resolves with null on success and is rejected with the API
   * error on failure, so callers can chain their own done and fail callbacks.
   */
  private ApiPromise<Void> updateField(final TextView view, final String value) {
    final ApiPromise<Void> promise = new ApiPromise<>();
    User updateUser = buildUser(view, value);
    apiClient.getUserService()
        .updateUser(updateUser)
        .done(new DoneCallback<User>() {
          @Override public void onDone(User newUser) {
            // The view shows the trimmed value, while buildUser sent the value exactly as it was
            // entered.
            view.setText(value.trim());
            application.setCurrentUser(newUser);
            updateAvatar();
            promise.resolve(null);
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override public void onFail(APIException error) {
            Log.e(TAG, "Error updating user information", error);
            UiUtils.showError(rootView, error,
                getString(R.string.activity_user_profile_message_error_updating_your_profile));
            // Rejecting passes the error on to a caller's fail callback, such as the one in
            // savePhoneNumber, after the snackbar here has been shown.
            promise.rejectWithError(error);
          }
        })
        .progress(new ProgressCallback<TaskState>() {
          @Override public void onProgress(TaskState state) {
            if (TaskState.PENDING.equals(state)) {
              UiUtils.showProgressDialog(TAG, activity, R.string.dialog_updating);
            } else if (TaskState.PROCESSED.equals(state)) {
              UiUtils.dismissProgressDialog(TAG);
            }
          }
        });

    return promise;
  }

  /**
   * Builds a partial User with the current id and only the field whose view id matches. A view
   * with none of these four ids gives a User carrying only the id.
   */
  private User buildUser(TextView view, String value) {
    User updateUser = new User();
    updateUser.setId(user.getId());

    if (view.getId() == R.id.first_name) {
      updateUser.setFirstName(value);
    } else if (view.getId() == R.id.last_name) {
      updateUser.setLastName(value);
    } else if (view.getId() == R.id.phone) {
      updateUser.setPhone(value);
    } else if (view.getId() == R.id.email) {
      updateUser.setEmail(value);
    }

    return updateUser;
  }

  /**
   * A null bitmap sends nothing. On success the local bitmap is shown right away and stored as the
   * user's avatar, without downloading it again.
   */
  private void uploadAvatar(final Bitmap bitmap) {
    if (bitmap != null) {
      apiClient.getUserService().uploadAvatar(bitmap)
          .done(new DoneCallback<User>() {
            @Override public void onDone(User newUser) {
              avatarView.setImageBitmap(bitmap);
              application.setCurrentUser(newUser);
              application.setUserAvatar(newUser, bitmap);
              AvatarLoader.updateCachedAvatar(application, newUser);
            }
          })
          .fail(new FailCallback<APIException>() {
            @Override public void onFail(APIException error) {
              Log.e(TAG, "Error uploading user avatar", error);
              UiUtils.showError(rootView, error,
                  getString(R.string.activity_user_profile_message_error_updating_your_avatar));
            }
          })
          .progress(new ProgressCallback<TaskState>() {
            @Override public void onProgress(TaskState state) {
              if (TaskState.PENDING.equals(state)) {
                UiUtils.showProgressDialog(TAG, activity, R.string.dialog_updating);
              } else if (TaskState.PROCESSED.equals(state)) {
                UiUtils.dismissProgressDialog(TAG);
              }
            }
          });
    }
  }

  /**
   * Saves phoneNumber through updateField. If the session signs in by phone, it then
   * re-authenticates: with the email shown on screen when the number was cleared, and otherwise
   * with the new number.
   */
  private void savePhoneNumber() {
    updateField(phoneView, phoneNumber).done(new DoneCallback<Void>() {
      @Override public void onDone(Void result) {
        AccountSession session = AccountSession.getInstance(activity);

        if (session.getStoredAuthType().equals("PHONE")) {
          if (phoneNumber.isEmpty()) {
            session.reauthenticateWith(activity, emailView.getText().toString(), true);
          } else {
            session.reauthenticate(activity, phoneNumber);
          }
        }
      }
    }).fail(new FailCallback<APIException>() {
      @Override public void onFail(APIException error) {
        Log.e(TAG, "Error uploading user phone", error);
        UiUtils.showError(rootView, error,
            getString(R.string.activity_user_profile_message_error_updating_your_profile));
      }
    });
  }

  /**
   * Passes the number under the "PHONE" extra. The number is saved only when this request (9)
   * comes back with RESULT_OK in onActivityResult.
   */
  private void startPhoneVerification() {
    Intent verifyPhone = new Intent(this, PhoneVerificationActivity.class);
    verifyPhone.putExtra("PHONE", phoneNumber);
    startActivityForResult(verifyPhone, 9);
  }
}
