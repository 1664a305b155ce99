/*
 * Lets a user send a subject and message through the user service, with an email field shown only
 * when the current user has none. After the layout is bound, text-change callbacks check the email
 * format and enable the send button only when every input is valid. A send click issues the
 * request and reacts to its promise: it shows a progress dialog while pending and hides it once
 * processed, then either confirms and closes the screen or reports the error. The view fields are
 * set by the generated binding, so the layout must be inflated before binding.
 */
package com.telleza.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.util.UiUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


/**
 * An activity that allows users to send a message with an email, subject and message text.
 */
public class ContactUsActivity extends SubscriptionActivity {

	/**
	 * A static string containing a reference to the activities simple classname.
	 */
	private static final String TAG = ContactUsActivity.class.getSimpleName();

	/**
	 * A reference to the {@link View} to reference for root view operations.
	 */
	@BindView(R.id.root)
	View rootView;

	/**
	 * A reference to the email {@link EditText}.
	 */
	@BindView(R.id.email)
	EditText emailInput;

	/**
	 * A reference to the subject {@link EditText}.
	 */
	@BindView(R.id.subject)
	EditText subjectInput;

	/**
	 * A reference to the message {@link EditText}.
	 */
	@BindView(R.id.message)
	EditText messageInput;

	/**
	 * The {@link android.widget.Button} to send the message.
	 */
	@BindView(R.id.send)
	Button sendButton;

	/**
	 * A reference to the activity.
	 */
	private ContactUsActivity activity;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before binding, because ButterKnife.bind looks the annotated
		// views up in the content view and a missing one throws.
		setContentView(R.layout.activity_contact_us);
		// The anonymous callbacks below store this in activity because, inside them, this refers
		// to the callback and not to a Context.
		ButterKnife.bind(this);

		// store a reference to the activity
		activity = this;

		// show the email input when the user has no email
		showEmailInputIfMissing();

		// hide the keyboard
		UiUtils.hideKeyboard(this);

		// update the title
		setTitle(getString(R.string.activity_title_contact_us));
	}

	/**
	 * Shows the email input if the current user has no email.
	 */
	private void showEmailInputIfMissing() {

		// ask for an email only if the user has none.
		final User user = application.getCurrentUser();
		// The field becomes visible only for a known user whose email is null; with no user, or
		// with an email on file, it keeps the layout's visibility.
		if (user != null && user.getEmail() == null) {
			emailInput.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Called when a change happens to the email {@link EditText}.
	 *
	 * @param text containing the contents of the text field.
	 */
	@OnTextChanged(R.id.email)
	void onEmailChanged(final CharSequence text) {
		// Empty text counts as valid so a blank field shows no error. Text such as "bob" fails the
		// pattern and sets the error message.
		if (!text.toString().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
			emailInput.setError(getString(R.string.error_invalid_email_address));

		} else {
			emailInput.setError(null);
		}
		// This must run after the error is updated, because onInputsChanged reads
		// emailInput.getError() to decide whether sending is allowed.
		onInputsChanged();
	}

	/**
	 * Called when a change happens to the subject or message {@link EditText}.
	 */
	@OnTextChanged({R.id.subject, R.id.message})
	void onInputsChanged() {
		// For example, an untouched email field has no error, so a user with a stored email needs
		// only a non-empty subject and message to enable sending.
		if (emailInput.getError() == null && !TextUtils.isEmpty(subjectInput.getText()) && !TextUtils.isEmpty(messageInput.getText())) {
			sendButton.setEnabled(true);

		} else {
			sendButton.setEnabled(false);
		}
	}

	/**
	 * The {@link OnClick} handler for the send click.
	 */
	@OnClick(R.id.send)
	void onSendClick() {
		// send the message
		apiClient.getUserService().sendEmail(emailInput.getText().toString(), subjectInput.getText().toString(), messageInput.getText().toString())
			.done(new DoneCallback<Void>() {
				// A successful send shows a toast and closes the screen, so only one message is
				// sent per visit.
				@Override
				public void onDone(final Void result) {
					// success then let the user know and finish this activity
					UiUtils.showToast(activity, getString(R.string.activity_contact_us_message_was_sent));
					finish();
				}
			})
			.fail(new FailCallback<APIException>() {
				@Override
				public void onFail(final APIException error) {
					// On failure the activity stays open with the inputs intact, so the user can
					// press send again.
					Log.e(TAG, "Error sending user message", error);
					UiUtils.showError(rootView, error, getString(R.string.activity_contact_us_message_error_sending_message));
				}
			})
			.progress(new ProgressCallback<TaskState>() {
				@Override
				public void onProgress(final TaskState state) {
					// The dialog is shown and dismissed under the same TAG key; if the keys
					// differed, the dialog would stay on screen.
					if (TaskState.PENDING.equals(state)) {
						// display a progress dialog while the message is sent
						UiUtils.showProgressDialog(TAG, activity, R.string.activity_contact_us_dialog_sending_message);

					} else if (TaskState.PROCESSED.equals(state)) {
						// the task has been processed so dismiss the progress dialog.
						UiUtils.dismissProgressDialog(TAG);
					}
				}
			});
	}

}
