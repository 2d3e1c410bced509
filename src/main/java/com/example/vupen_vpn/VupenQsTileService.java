package com.example.vupen_vpn;

import app.channel.ServiceController;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile. Tapping it dispatches the toggle directly via
 * {@link ServiceController} without opening the app.
 *
 * The tile's UI is refreshed via {@link #updateTileState()} from the
 * global VPN state ({@link VupenVpnService#vpnRunning}) whenever the
 * tile starts listening.
 */
public final class VupenQsTileService extends TileService {

    /** The tile service that is currently listening, or null. */
    public static volatile VupenQsTileService instance = null;

    @Override
    public void onStartListening() {
        // Records this as the listening tile before refreshing it. The reference is cleared again
        // in onStopListening.
        instance = this;
        updateTileState();
    }

    @Override
    public void onStopListening() {
        // Clears the reference only if it still points here, so an older instance stopping cannot
        // wipe a newer one.
        if (instance == this) instance = null;
        super.onStopListening();
    }

    @Override
    public void onClick() {
        // If the device is locked, ask the user to unlock first so we
        // don't toggle the VPN behind the keyguard.
        if (isLocked()) {
            // unlockAndRun runs the toggle only after the user unlocks. The application context is
            // used rather than the service itself.
            unlockAndRun(() -> {
                Context c = VupenQsTileService.this.getApplicationContext();
                ServiceController.toggleVpn(c);
            });
            return;
        }
        Context c = getApplicationContext();
        ServiceController.toggleVpn(c);
    }

    private void updateTileState() {
        android.service.quicksettings.Tile tile = getQsTile();
        Context c = getApplicationContext();
        // getQsTile can return null, and then nothing is updated.
        if (tile == null) return;

        // The flag is read only when listening starts. This class does not refresh the tile if the
        // VPN state changes later.
        boolean running = VupenVpnService.vpnRunning;
        // Active while the VPN runs, inactive otherwise.
        tile.setState(running
            ? android.service.quicksettings.Tile.STATE_ACTIVE
            : android.service.quicksettings.Tile.STATE_INACTIVE);

        // The label stays constant across connect/disconnect.
        String appName = c.getString(R.string.app_name);
        tile.setLabel(appName);

        tile.setIcon(Icon.createWithResource(c, R.drawable.ic_qs_tile));

        // Until updateTile is called, the new state, label and icon are not shown.
        tile.updateTile();
    }
}
