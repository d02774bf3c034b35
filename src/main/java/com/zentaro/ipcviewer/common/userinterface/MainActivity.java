/*
 * Binds a GridViewAdapter to the model's camera list once in onCreate, then on every resume
 * redraws the grid and starts one asynchronous refresh per camera. Each refresh asks the
 * connection factory for a connection and that connection for a snapshot. Results come back
 * through the single Handler created in onCreate, and each one updates its camera object and
 * redraws the grid.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionFactoryCompletion;
import com.zentaro.ipcviewer.common.communications.ConnectionSnapshotResponse;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.userinterface.adapters.GridViewAdapter;

/**
 * Launcher screen: shows the stored cameras in a grid and refreshes each camera's snapshot
 * whenever the screen is shown.
 */
public class MainActivity extends BaseActivity {

    private GridViewAdapter _gridAdapter;
    /**
     * One handler for all callbacks, created on the main thread in onCreate, so completions can
     * touch the adapter.
     */
    private Handler _handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_main, contentFrameLayout);

        _handler = new Handler();
        _gridAdapter = new GridViewAdapter(this, ApplicationEx.getApplication().getModel().getCameras());
        ((GridView) findViewById(R.id.gridView)).setAdapter(_gridAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws at once with the current data; the snapshots update the grid again as they
        // arrive.
        _gridAdapter.notifyDataSetChanged();
        for (Camera camera : ApplicationEx.getApplication().getModel().getCameras()) {
            // The requests run side by side and can finish in any order; each callback only
            // touches its own camera.
            refreshSnapshot(camera);
        }
    }

    /**
     * Asks the camera for a new snapshot. A camera that cannot be reached or gives no picture is
     * marked offline.
     */
    private void refreshSnapshot(final Camera camera) {
        ApplicationEx.getApplication().getConnectionFactory().produce(_handler, camera, new ConnectionFactoryCompletion() {
            @Override
            public void onCompleted(String error, Connection connection) {
                // Only a missing connection counts as failure here; the error text is not read.
                if (connection == null) {
                    showOffline(camera, true);
                    return;
                }

                connection.querySnapshot(_handler, new CompletionDelegate() {
                    @Override
                    public void onCompleted(Object data) {
                        ConnectionSnapshotResponse response = (ConnectionSnapshotResponse) data;
                        // Only status 2 replaces the stored picture; any other status keeps the
                        // old one and marks the camera offline, while status 2 sets offline to
                        // false.
                        if (response.getStatus() == 2) {
                            camera.setSnapshot(response.getImage());
                        }
                        showOffline(camera, response.getStatus() != 2);
                    }
                });
            }
        });
    }

    /**
     * Each call redraws the whole grid, so three cameras give at least three redraws per resume.
     */
    private void showOffline(Camera camera, boolean isOffline) {
        camera.setIsOffline(isOffline);
        _gridAdapter.notifyDataSetChanged();
    }
}
