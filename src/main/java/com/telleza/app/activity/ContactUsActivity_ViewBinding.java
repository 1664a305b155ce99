/*
 * Connects ContactUsActivity's view fields, text-change handlers and send click to views found
 * under a source view, and detaches them again on unbind. Each input is looked up once, cast to
 * EditText and stored on the activity. Its raw view and a TextWatcher are kept here so unbind can
 * remove that exact watcher instance. The email watcher passes the new text to onEmailChanged,
 * while the subject and message watchers call onInputsChanged with no arguments. The send button
 * gets a debouncing click listener that calls onSendClick.
 */
package com.telleza.app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

/**
 * The view binding for {@link ContactUsActivity}.
 */
public class ContactUsActivity_ViewBinding implements Unbinder {

	/**
	 * The target to bind to.
	 */
	private ContactUsActivity target;

	/**
	 * A reference to the email field's {@link TextWatcher}.
	 */
	private TextWatcher emailWatcher;

	/**
	 * A reference to the email field's {@link View}.
	 */
	private View emailView;

	/**
	 * A reference to the subject field's {@link TextWatcher}.
	 */
	private TextWatcher subjectWatcher;

	/**
	 * A reference to the subject field's {@link View}.
	 */
	private View subjectView;

	/**
	 * A reference to the message field's {@link TextWatcher}.
	 */
	private TextWatcher messageWatcher;

	/**
	 * A reference to the message field's {@link View}.
	 */
	private View messageView;

	/**
	 * A reference to the send button's {@link View}.
	 */
	private View sendView;

	/**
	 * Sole constructor that's used to derive the view binding for a {@link com.telleza.app.activity.ContactUsActivity}.
	 *
	 * @param target is the activity to bind.
	 * @param source is the {@link View} to use as the source of the information.
	 */
	public ContactUsActivity_ViewBinding(final ContactUsActivity target, final View source) {
		// Nulling this in unbind is what makes a repeated unbind call throw.
		this.target = target;

		target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
		// One lookup serves both the field and the text handler, so the description names both and
		// a missing view reports both in its error.
		View view = Utils.findRequiredView(source, R.id.email, "field 'emailInput' and method 'onEmailChanged'");
		// The cast throws, citing the field, if the view with this id is not an EditText.
		target.emailInput = Utils.castView(view, R.id.email, "field 'emailInput'", EditText.class);
		// The raw view is kept because the activity's field is nulled first during unbind, yet the
		// watcher still has to be removed from this view.
		emailView = view;
		// Only onTextChanged forwards, passing the whole current text, which onEmailChanged
		// matches against the email pattern on each edit.
		emailWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
				target.onEmailChanged(text);
			}

			@Override
			public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable text) {
			}

		};
		((TextView) view).addTextChangedListener(emailWatcher);

		// The subject and message handlers ignore the text and recompute the send button from all
		// three fields.
		view = Utils.findRequiredView(source, R.id.subject, "field 'subjectInput' and method 'onInputsChanged'");
		target.subjectInput = Utils.castView(view, R.id.subject, "field 'subjectInput'", EditText.class);
		subjectView = view;
		subjectWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
				target.onInputsChanged();
			}

			@Override
			public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable text) {
			}

		};
		((TextView) view).addTextChangedListener(subjectWatcher);

		// This mirrors the subject binding, so an edit to either field re-runs the same enable
		// check.
		view = Utils.findRequiredView(source, R.id.message, "field 'messageInput' and method 'onInputsChanged'");
		target.messageInput = Utils.castView(view, R.id.message, "field 'messageInput'", EditText.class);
		messageView = view;
		messageWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
				target.onInputsChanged();
			}

			@Override
			public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable text) {
			}

		};
		((TextView) view).addTextChangedListener(messageWatcher);

		// The button is both stored on the activity, so it can be enabled and disabled, and given
		// the click handler.
		view = Utils.findRequiredView(source, R.id.send, "field 'sendButton' and method 'onSendClick'");
		target.sendButton = Utils.castView(view, R.id.send, "field 'sendButton'", Button.class);
		sendView = view;
		// The debounce stops a fast double tap from calling onSendClick, and so issuing two
		// sendEmail requests.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View source) {
				target.onSendClick();
			}
		});
	}

	@Override
	public void unbind() {
		// unbind is single-use; the local copy lets the field be cleared before the activity's
		// references are cleared.
		final ContactUsActivity target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		// Clearing these fields leaves later use of the views by the activity to fail with a null
		// reference.
		target.rootView = null;
		target.emailInput = null;
		target.subjectInput = null;
		target.messageInput = null;
		target.sendButton = null;

		((TextView) emailView).removeTextChangedListener(emailWatcher);
		// The watcher is released only after being removed from its view, since removal needs the
		// same instance that was added.
		emailWatcher = null;
		emailView = null;

		((TextView) subjectView).removeTextChangedListener(subjectWatcher);
		subjectWatcher = null;
		subjectView = null;

		((TextView) messageView).removeTextChangedListener(messageWatcher);
		messageWatcher = null;
		messageView = null;

		// Detaching the listener releases the anonymous class that holds the activity.
		sendView.setOnClickListener(null);
		sendView = null;
	}

}
