/*
 * Takes the user from a vehicle account sign-in to vehicles added to a circle. The connect button
 * starts VehicleSignIn, whose callback passes a token to fetchVehicles. That reply picks the next
 * panel and fills the adapter. The add button then sends the adapter's checked vehicles, caches
 * what the server returns and closes the screen.
 */
package com.telleza.app.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Vehicle;
import com.telleza.api.task.TaskState;
import com.telleza.app.adapter.SelectedVehiclesAdapter;
import com.telleza.app.util.UiUtils;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

import vehicle.auth.VehicleSignIn;

/**
 * Adds vehicles to the circle given by the "CIRCLE_ID" extra: the user signs in to the vehicle
 * account, chooses among its vehicles, and the chosen ones are synced with the circle. One of
 * three panels shows at a time: connect, choose, or "no vehicles".
 */
public class ConnectVehiclesActivity extends SubscriptionActivity {

    private static final String TAG = ConnectVehiclesActivity.class.getSimpleName();

    /**
     * Bound by ButterKnife.bind in onCreate, which must run after setContentView.
     */
    @BindView(R.id.root) View rootView;
    @BindView(R.id.connect_account) ViewGroup connectAccountView;
    @BindView(R.id.choose_vehicles) ViewGroup chooseVehiclesView;
    @BindView(R.id.no_vinli_vehicles) ViewGroup noVinliVehiclesView;
    @BindView(R.id.vehicles) RecyclerView selectedVehiclesView;

    private Circle circle;
    /**
     * Set only once a fetch returns vehicles; the add button reads its selection.
     */
    private SelectedVehiclesAdapter vehiclesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_vehicles);
        ButterKnife.bind(this);
        UiUtils.setupToolbarBack(this);

        // Without the extra the id is -1. A null circle closes the screen, and the return stops
        // the rest of onCreate.
        circle = application.getCircle(getIntent().getLongExtra("CIRCLE_ID", -1));
        if (circle == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.activity_title_connect_vehicles));

        selectedVehiclesView.setLayoutManager(new LinearLayoutManager(this));
        // The connect panel shows first, and the other two start hidden.
        showPanel(connectAccountView);
    }

    private void showPanel(ViewGroup panel) {
        // Views are compared by identity, so exactly one of the three panels is visible when panel
        // is one of them; any other view hides all three.
        connectAccountView.setVisibility(panel == connectAccountView ? View.VISIBLE : View.GONE);
        chooseVehiclesView.setVisibility(panel == chooseVehiclesView ? View.VISIBLE : View.GONE);
        noVinliVehiclesView.setVisibility(panel == noVinliVehiclesView ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.connect)
    void onConnectClick() {
        // The token from the sign-in callback goes straight to fetchVehicles; nothing here keeps
        // it.
        VehicleSignIn.signIn(this, new VehicleSignIn.Callback() {
            @Override
            public void onSignedIn(String token) {
                fetchVehicles(token);
            }
        });
    }

    private void fetchVehicles(String token) {
        apiClient.getVehicleService()
                .fetchVinliVehicles(circle, token)
                .done(new DoneCallback<List<Vehicle>>() {
                    @Override
                    public void onDone(List<Vehicle> vehicles) {
                        // An empty account shows the no-vehicles panel and leaves the adapter as
                        // it was. Otherwise a new adapter replaces any earlier one and the choose
                        // panel shows.
                        if (vehicles.isEmpty()) {
                            showPanel(noVinliVehiclesView);
                        } else {
                            vehiclesAdapter = new SelectedVehiclesAdapter(ConnectVehiclesActivity.this, vehicles);
                            selectedVehiclesView.setAdapter(vehiclesAdapter);
                            showPanel(chooseVehiclesView);
                        }
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        // On failure the panels don't change, so the connect panel stays visible
                        // for another sign-in.
                        Log.e(TAG, "Error loading account vehicles", exception);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_connect_vehicles_message_error_loading_vehicles));
                    }
                })
                .progress(new ProgressListener());
    }

    /**
     * Syncs the checked vehicles with the circle and closes the screen.
     */
    @OnClick(R.id.add_vinli_vehicle)
    void onAddVinliVehicleClick() {
        // The selection is read when the button is pressed, and the server's returned vehicles,
        // not the ones sent, are cached.
        apiClient.getVehicleService()
                .syncVinliVehicles(circle, vehiclesAdapter.getSelectedVehicles())
                .done(new DoneCallback<List<Vehicle>>() {
                    @Override
                    public void onDone(List<Vehicle> vehicles) {
                        for (Vehicle vehicle : vehicles) {
                            application.putVehicle(vehicle);
                        }
                        // The screen closes only after every returned vehicle is cached; on
                        // failure it stays open for another try.
                        finish();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error adding vehicles", exception);
                        UiUtils.showError(rootView, exception, getString(R.string.activity_connect_vehicles_message_error_adding_vehicles));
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
            // Each request makes its own listener, but all of them use the TAG key and so share
            // one dialog slot.
            if (TaskState.PENDING.equals(state)) {
                UiUtils.showProgressDialog(TAG, ConnectVehiclesActivity.this, R.string.dialog_wait_a_moment);
            } else if (TaskState.PROCESSED.equals(state)) {
                UiUtils.dismissProgressDialog(TAG);
            }
        }
    }
}
