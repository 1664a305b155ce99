/*
 * Wires ConnectVehiclesActivity's fields and click handlers to views found under a given root
 * view, and undoes that wiring on unbind. The constructor looks up each required view by id and
 * assigns it to the activity, then attaches debouncing click listeners that forward to the
 * activity's click methods. The two button views are kept in this binding, not the activity, so
 * that unbind can detach their listeners. unbind may run only once, after construction.
 */
package com.telleza.app.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

/**
 * The view binding for {@link ConnectVehiclesActivity}.
 */
public class ConnectVehiclesActivity_ViewBinding implements Unbinder {

	/**
	 * The target to bind.
	 */
	private ConnectVehiclesActivity target;

	/**
	 * A reference to the 'add vinli' button.
	 */
	private View addVinliButton;

	/**
	 * A reference to the 'connect' button.
	 */
	private View connectButton;

	/**
	 * Sole constructor, binding the fields and methods in {@code target} to the specified {@code view}.
	 *
	 * @param target to bind the view for.
	 * @param view   to bind.
	 */
	public ConnectVehiclesActivity_ViewBinding(final ConnectVehiclesActivity target, final View view) {
		// Held so unbind knows which activity's fields to clear; nulling it later also marks the
		// binding as spent.
		this.target = target;

		// A missing view makes the lookup throw, and the quoted description names the field in
		// that error.
		target.rootView = Utils.findRequiredView(view, R.id.root, "field 'rootView'");

		target.connectAccountView = Utils.findRequiredViewAsType(view,
			R.id.connect_account, "field 'connectAccountView'", ViewGroup.class);

		target.chooseVehiclesView = Utils.findRequiredViewAsType(view,
			R.id.choose_vehicles, "field 'chooseVehiclesView'", ViewGroup.class);

		target.noVinliVehiclesView = Utils.findRequiredViewAsType(view,
			R.id.no_vinli_vehicles, "field 'noVinliVehiclesView'", ViewGroup.class);

		target.selectedVehiclesView = Utils.findRequiredViewAsType(view,
			R.id.vehicles, "field 'selectedVehiclesView'", RecyclerView.class);

		// The description names the method, because this button only drives a click handler and
		// has no activity field.
		View button = Utils.findRequiredView(view, R.id.add_vinli_vehicle, "method 'onAddVinliVehicleClick'");
		addVinliButton = button;
		// The debouncing listener drops extra clicks that arrive while a click is still being
		// handled, so a quick double tap calls the handler once.
		button.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View clickedView) {
				target.onAddVinliVehicleClick();
			}

		});

		// The local variable is reused; the reference kept in connectButton is what unbind uses to
		// detach this listener.
		button = Utils.findRequiredView(view, R.id.connect, "method 'onConnectClick'");
		connectButton = button;
		button.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View clickedView) {
				target.onConnectClick();
			}

		});
	}

	@Override
	public void unbind() {
		// Copying the field and then nulling it makes a second unbind call fail fast with an
		// exception rather than clear twice.
		final ConnectVehiclesActivity target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.rootView = null;

		target.connectAccountView = null;
		target.chooseVehiclesView = null;
		target.noVinliVehiclesView = null;
		target.selectedVehiclesView = null;

		// Removing the listeners drops the anonymous classes' captured reference to the activity,
		// so the views no longer keep it reachable.
		addVinliButton.setOnClickListener(null);
		addVinliButton = null;
		connectButton.setOnClickListener(null);
		connectButton = null;
	}

}
