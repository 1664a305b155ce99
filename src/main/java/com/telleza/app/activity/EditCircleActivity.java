/*
 * Lets the user change one cached circle and keeps the cache and the server in step. onCreate
 * fills the form from the cached circle and starts loadEditCircleView to refresh the member list.
 * Name, location mode and permission edits change the cached object first, then send it, and
 * restore the old value if the call fails. Avatar upload and deletion change the cache only on
 * success.
 */
package com.telleza.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.view.EditCircleView;
import com.telleza.api.task.TaskState;
import com.telleza.app.adapter.MembersPermissionAdapter;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.telleza.app.util.component.dialog.LocationModeDialog;

import java.io.IOException;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

/**
 * Edits the circle given by the "CIRCLE_ID" extra: name, avatar, location mode and which members
 * are admins; the owner may also delete it. Each change is sent at once, and a failed change is
 * undone in the cache.
 */
public class EditCircleActivity extends SubscriptionActivity implements View.OnClickListener,
        LocationModeDialog.OnLocationModeSelectedListener, ListenerContracts.CheckedChangeListener {

    private static final String TAG = EditCircleActivity.class.getSimpleName();

    /**
     * Anchor for the snackbars and error messages.
     */
    private View rootView;
    private ImageView avatarView;
    private EditText nameInput;
    private TextView locationModeView;
    private MembersPermissionAdapter membersAdapter;

    /**
     * Replaced by the server's copy after a name or avatar update, so later edits start from that
     * object.
     */
    private Circle circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_circle);
        UiUtils.setupToolbarBack(this);

        // finish does not stop onCreate, so the return keeps a null circle away from the view
        // setup below.
        circle = application.getCircle(getIntent().getLongExtra("CIRCLE_ID", -1));
        if (circle == null) {
            finish();
            return;
        }

        rootView = ButterKnife.findById(this, R.id.root);
        avatarView = ButterKnife.findById(this, R.id.avatar);
        nameInput = ButterKnife.findById(this, R.id.name);
        locationModeView = ButterKnife.findById(this, R.id.location_mode);
        avatarView.setOnClickListener(this);
        locationModeView.setOnClickListener(this);
        ButterKnife.findById(this, R.id.save).setOnClickListener(this);

        View deleteView = ButterKnife.findById(this, R.id.delete);
        deleteView.setOnClickListener(this);
        deleteView.setVisibility(circle.getOwnerId().equals(application.getCurrentUserId()) ? View.VISIBLE : View.GONE);

        // The adapter reports each admin checkbox change back through onCheckedChanged.
        membersAdapter = new MembersPermissionAdapter(this, circle);
        membersAdapter.setOnAdminCheckListener(this);
        RecyclerView membersView = ButterKnife.findById(this, R.id.members);
        membersView.setLayoutManager(new LinearLayoutManager(this));
        membersView.setAdapter(membersAdapter);

        setTitle(getString(R.string.activity_title_edit_circle));
        nameInput.setText(circle.getName());
        // The form shows the cached values at once, before the member reply arrives.
        AvatarLoader.loadAvatar(circle, avatarView);
        locationModeView.setText(AppUtils.getLocationModeText(this, circle.getLocationMode()));

        // Runs last, so the adapter and its listener exist when the reply arrives.
        loadEditCircleView();
    }

    /**
     * Caches the circle's members and their users, then lists them again.
     */
    private void loadEditCircleView() {
        apiClient.getViewService()
                .getEditCircleView(circle)
                .done(new DoneCallback<EditCircleView>() {
                    @Override
                    public void onDone(EditCircleView view) {
                        // Users are cached before members, then refresh redraws the list.
                        application.putUsers(view.getUsers());
                        application.putMembers(view.getMembers());
                        membersAdapter.refresh();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error loading circle members", exception);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_circle_message_error_loading_members));
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                // When this returns false, the picker waits for onRequestPermissionsResult.
                if (AppUtils.checkAndRequestPermissions(this)) {
                    AvatarLoader.openImagePicker(this);
                }
                break;
            case R.id.location_mode:
                // The dialog starts on the circle's current mode, and its answer comes back
                // through onLocationModeSelected.
                LocationModeDialog dialog = new LocationModeDialog(this, circle.getLocationMode(), true);
                dialog.setListener(this);
                dialog.show();
                break;
            case R.id.save:
                // Save sends only the name; avatar, mode and admin changes are sent as soon as
                // they are made.
                updateName();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode == 3) {
            // The picker opens once every permission asked for was granted.
            if (AppUtils.arePermissionsGranted(grantResults)) {
                AvatarLoader.openImagePicker(this);
            }
        }
    }

    /**
     * Request 8 is the picked image, passed on for cropping; request 69 is the cropped image,
     * uploaded as the new avatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends here with nothing changed.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8) {
                AvatarLoader.cropImage(this, data, false);
            } else if (requestCode == 69) {
                try {
                    Bitmap bitmap = AvatarLoader.getCroppedBitmap(data);
                    // A null bitmap is ignored without a message, while a read error shows a
                    // snackbar.
                    if (bitmap != null) {
                        uploadAvatar(bitmap);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error loading cropped image", e);
                    UiUtils.showSnackbar(rootView, getString(R.string.message_error_loading_cropped_image));
                }
            }
        }
    }

    /**
     * bitmap is final so the done callback can cache and show the same image that was uploaded.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        apiClient.getCircleService()
                .uploadAvatar(circle, bitmap, TAG)
                .done(new DoneCallback<Circle>() {
                    @Override
                    public void onDone(Circle result) {
                        // The cache and the field take the returned circle, and the uploaded
                        // bitmap is cached as its avatar and shown here.
                        application.putCircle(result);
                        application.setCircleAvatar(result, bitmap);
                        circle = result;
                        avatarView.setImageBitmap(bitmap);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error uploading circle avatar", exception);
                        // On failure neither the cache nor the displayed avatar changes.
                        UiUtils.showError(rootView, exception, getString(R.string.activity_edit_circle_message_error_updating_circle));
                    }
                })
                .progress(new ProgressListener());
    }

    /**
     * A name has 3 to 20 characters, as in NewCircleActivity.
     */
    private void updateName() {
        String name = nameInput.getText().toString();
        // Example: "Ab" (length 2) and a 21-character name are rejected with an error on the
        // field, while "Home" (length 4) passes. length counts UTF-16 units.
        if (name.length() < 3 || name.length() > 20) {
            nameInput.setError(getString(R.string.error_invalid_name));
            return;
        }
        // Clears an error left by an earlier invalid try.
        nameInput.setError(null);

        // update sends the circle object, so the new name is set on it first, and oldName is kept
        // to restore it if the call fails.
        final String oldName = circle.getName();
        circle.setName(name);
        apiClient.getCircleService()
                .update(circle)
                .done(new DoneCallback<Circle>() {
                    @Override
                    public void onDone(Circle result) {
                        // The server's copy replaces the cached circle and the field, and the
                        // keyboard closes only on success.
                        application.putCircle(result);
                        circle = result;
                        UiUtils.hideKeyboard(EditCircleActivity.this);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error updating circle", exception);
                        // Keeps the failed name out of the cached circle; the text field still
                        // shows what was typed.
                        circle.setName(oldName);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_edit_circle_message_error_updating_circle));
                    }
                })
                .progress(new ProgressListener());
    }

    @Override
    public void onLocationModeSelected(boolean positive, final LocationMode locationMode) {
        // A cancelled dialog, or the same mode as now, sends nothing.
        if (!positive || locationMode.equals(circle.getLocationMode())) {
            return;
        }

        final LocationMode oldMode = circle.getLocationMode();
        // Set before the call because updateLocationMode reads the mode from the circle. The label
        // changes only on success, so after a failure both the label and the circle show the old
        // mode.
        circle.setLocationMode(locationMode);
        apiClient.getCircleService()
                .updateLocationMode(circle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The label is set from locationMode, which is captured as final for this
                        // callback.
                        locationModeView.setText(AppUtils.getLocationModeText(EditCircleActivity.this, locationMode));
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error updating circle location mode", exception);
                        circle.setLocationMode(oldMode);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_edit_circle_message_error_updating_circle));
                    }
                })
                .progress(new ProgressListener());
    }

    /**
     * A checked box makes the member an admin, an unchecked one a plain user.
     */
    @Override
    public void onCheckedChanged(CheckBox checkBox, int position) {
        // position indexes the adapter's rows at the time of the click.
        final Member member = membersAdapter.getItem(position);
        final Permission oldPermission = member.getPermission();
        // Example: checking the box sends admin, and unchecking sends user. The cached member is
        // changed first because the request takes the member.
        member.setPermission(checkBox.isChecked() ? Permission.admin : Permission.user);
        // There is no done step: on success the checkbox already shows the new state.
        apiClient.getCircleService()
                .updateMemberPermission(member)
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error updating member permission", exception);
                        // The permission is restored before the refresh, so the checkbox flips
                        // back to the saved state.
                        member.setPermission(oldPermission);
                        membersAdapter.refresh();
                        UiUtils.showError(rootView, exception, getString(R.string.activity_edit_circle_message_error_updating_circle));
                    }
                })
                .progress(new ProgressListener());
    }

    private void confirmDelete() {
        // The circle's name is filled into the confirm message, and nothing is sent until the
        // positive button.
        ActionDialog dialog = new ActionDialog(this,
                getString(R.string.activity_edit_circle_dialog_delete_title),
                getString(R.string.activity_edit_circle_dialog_delete_message, circle.getName()));
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteCircle();
            }
        });
        dialog.show();
    }

    private void deleteCircle() {
        // delete receives the circle held in the field, which may be the copy returned by an
        // earlier update.
        apiClient.getCircleService()
                .delete(circle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The circle leaves the cache only after the server confirms, then the
                        // screen closes; on failure both stay.
                        application.removeCircle(circle);
                        finish();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error deleting circle", exception);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_edit_circle_message_error_deleting_circle));
                    }
                })
                .progress(new ProgressListener());
    }

    /**
     * The progress dialog is keyed by TAG: PENDING shows it and PROCESSED dismisses it.
     */
    private class ProgressListener implements ProgressCallback<TaskState> {
        @Override
        public void onProgress(TaskState state) {
            if (TaskState.PENDING.equals(state)) {
                // All requests here share the TAG key and so one dialog slot.
                UiUtils.showProgressDialog(TAG, EditCircleActivity.this, R.string.dialog_wait_a_moment);
            } else if (TaskState.PROCESSED.equals(state)) {
                UiUtils.dismissProgressDialog(TAG);
            }
        }
    }
}
