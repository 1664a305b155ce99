/*
 * Form for creating a circle with a 3–20 character name, a location mode that starts as anytime,
 * and an optional cropped avatar. The avatar flow goes from the permission check to the image
 * picker and then to cropping, with each result arriving in onRequestPermissionsResult or
 * onActivityResult. Creating calls the circle service; on success the circle is stored, its avatar
 * is uploaded if one was chosen, and the invite-contacts screen opens for a result. An OK result
 * from that screen opens the new circle's screen and closes this one, while a premium.required
 * failure opens the premium screen instead of showing an error.
 */
package com.telleza.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.task.TaskState;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.LocationModeDialog;

import java.io.IOException;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class NewCircleActivity extends SubscriptionActivity implements LocationModeDialog.OnLocationModeSelectedListener {

    private static final String TAG = NewCircleActivity.class.getSimpleName();

    @BindView(R.id.root) View rootView;
    @BindView(R.id.avatar) ImageView avatarView;
    @BindView(R.id.name) EditText nameInput;
    @BindView(R.id.location_mode) TextView locationModeView;
    @BindView(R.id.create) Button createButton;

    /**
     * Same object as this; used inside the anonymous callbacks as the Context.
     */
    private NewCircleActivity activity;
    /**
     * Set only when creation succeeds; openInviteContacts and the request-3 result both read its
     * id.
     */
    private Circle circle;
    private LocationMode locationMode;
    /**
     * Null until a crop succeeds; a null bitmap means the circle is created without an avatar.
     */
    private Bitmap avatarBitmap;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_circle);
        ButterKnife.bind(this);
        activity = this;
        showNoAvatarColor();
        focusNameInput();
        updateLocationMode(LocationMode.anytime);
        UiUtils.hideKeyboard(this);
        setTitle(getString(R.string.activity_title_new_circle));
    }

    private void showNoAvatarColor() {
        avatarView.setBackgroundColor(ContextCompat.getColor(this, R.color.circle_no_avatar));
    }

    private void focusNameInput() {
        UiUtils.showKeyboard(this, nameInput);
    }

    /**
     * Stores the mode and redraws the row: the text comes from AppUtils, and the icon is
     * always_visible for anytime and places_only for any other mode.
     */
    private void updateLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;

        locationModeView.setText(AppUtils.getLocationModeText(this, this.locationMode));

        Drawable drawable = ContextCompat.getDrawable(
                this, locationMode.equals(LocationMode.anytime) ? R.drawable.always_visible : R.drawable.places_only);
        locationModeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        locationModeView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.content_margin));
    }

    @OnTextChanged(R.id.name) void onNameTextChanged(CharSequence s) {
        // Length is counted on the raw text, so spaces count too. For example, "ab" (2 characters)
        // or any 21-character text disables Create, while "Home" (4) enables it.
        if (s.length() < 3 || s.length() > 20) {
            nameInput.setError(getString(R.string.error_invalid_name));
            createButton.setEnabled(false);
        }
        else {
            nameInput.setError(null);
            createButton.setEnabled(true);
        }
    }

    @OnClick(R.id.change_avatar) void onChangeAvatarClick() {
        // When this returns false the picker is not opened here; onRequestPermissionsResult opens
        // it after a grant with request code 3.
        if (AppUtils.checkAndRequestPermissions(this)) {
            AvatarLoader.openImagePicker(this);
        }
    }

    @OnClick(R.id.location_mode) void onLocationModeClick() {
        LocationModeDialog dialog = new LocationModeDialog(this, locationMode, true);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onLocationModeSelected(boolean positive, LocationMode locationMode) {
        // A dialog closed without a positive answer leaves the mode unchanged.
        if (positive) {
            updateLocationMode(locationMode);
        }
    }

    @OnClick(R.id.create) void onCreateClick() {
        if (createButton.isEnabled()) {
            createCircle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // The picker opens once every permission asked for was granted.
            if (AppUtils.arePermissionsGranted(grantResults)) {
                AvatarLoader.openImagePicker(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled pick, crop or invite does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 8 is the picker result and is passed on to cropping. Request 69 is the
                // crop result and is read back as the avatar bitmap, and request 3 is the invite
                // screen started in openInviteContacts.
                case 8:
                    AvatarLoader.cropImage(this, data, false);
                    break;
                case 69:
                    try {
                        avatarBitmap = AvatarLoader.getCroppedBitmap(data);
                        if (avatarBitmap != null) {
                            avatarView.setImageBitmap(avatarBitmap);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error loading cropped image", e);
                        UiUtils.showSnackbar(rootView, getString(R.string.message_error_loading_cropped_image));
                    } catch (OutOfMemoryError error) {
                        Log.e(TAG, "Out of memory error occurred while loading cropped image", error);
                        UiUtils.showToast(activity, getString(R.string.message_out_of_memory_while_loading_cropped_image));
                    }
                    break;
                case 3:
                    // circle was set before the invite screen opened, so its id is available here.
                    Intent intent = new Intent(this, CircleActivity.class);
                    intent.putExtra("CIRCLE_ID", circle.getId());
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    private void createCircle() {
        String name = nameInput.getText().toString();
        // Checked again because the button state changes only when the text changes, so a field
        // that was never edited would not have been validated.
        if (name.length() < 3 || name.length() > 20) {
            nameInput.setError(getString(R.string.error_invalid_name));
            UiUtils.showKeyboard(activity, nameInput);
            return;
        }
        else {
            nameInput.setError(null);
        }

        apiClient.getCircleService()
                .create(nameInput.getText().toString(), locationMode, avatarBitmap, TAG)
                .done(new DoneCallback<Circle>() {
                    @Override
                    public void onDone(Circle circle) {
                        NewCircleActivity.this.circle = circle;

                        application.putCircle(circle);
                        if (avatarBitmap != null) {
                            // The bitmap is stored for the circle in the application before the
                            // upload is started.
                            application.setCircleAvatar(circle, avatarBitmap);
                            AvatarLoader.uploadAvatar(application, circle);
                        }
                        openInviteContacts();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error creating circle", exception);

                        // A premium requirement opens the premium screen instead of showing an
                        // error.
                        if ("premium.required".equals(exception.getKey())) {
                            openPremium();
                        }
                        else {
                            UiUtils.hideKeyboard(activity);
                            UiUtils.showError(
                                    rootView, exception, getString(R.string.activity_new_circle_message_error_creating_circle));
                        }
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState taskState) {
                        // The progress dialog is keyed by TAG, so PROCESSED dismisses the same
                        // dialog that PENDING showed.
                        if (TaskState.PENDING.equals(taskState)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.dialog_creating);
                        }
                        else if (TaskState.PROCESSED.equals(taskState)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    private void openPremium() {
        Intent intent = new Intent(this, PremiumActivity.class);
        startActivity(intent);
    }

    private void openInviteContacts() {
        Intent intent = new Intent(this, InviteContactsActivity.class);
        intent.putExtra("CIRCLE_ID", circle.getId());
        // Started for a result with code 3, so onActivityResult moves on to the circle screen when
        // the invite screen returns RESULT_OK.
        startActivityForResult(intent, 3);
    }
}
