/*
 * Applies a boolean to a target chosen by kind. Kind 0 completes a ChannelResult with the flag.
 * Kind 1 records camera availability and may retry opening the camera. Any other kind switches a
 * Camera2CameraControl between active and inactive, either running a pending update or cancelling
 * an outstanding completer.
 */
package app.channel;

import reply.ChannelResult;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import camera.Camera2CameraControl;
import camera.Camera2CameraControlImpl;
import camera.Camera2CameraImpl;
import camera.ControlResolver;
import camera.FutureChain;
import camera.OperationCanceledException;
import camera.PendingUpdateListener;

public final class FlagTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public FlagTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ChannelResult channelResult = (ChannelResult) this.target;
                boolean z9 = this.flag;
                channelResult.success(Boolean.valueOf(z9));
                break;
            case 1:
                Camera2CameraImpl cameraImpl = (Camera2CameraImpl) this.target;
                // The flag is stored in cameraAvailable before it is tested. An open is only
                // retried when the flag is true and the camera is still waiting to open, in
                // PENDING_OPEN or OPENING_WITH_ERROR.
                if ((cameraImpl.cameraAvailable = this.flag) && (cameraImpl.state == Camera2CameraImpl.InternalState.PENDING_OPEN || cameraImpl.state == Camera2CameraImpl.InternalState.OPENING_WITH_ERROR)) {
                    cameraImpl.tryOpenCameraDevice(false);
                }
                break;
            default:
                Camera2CameraControl control = (Camera2CameraControl) this.target;
                boolean z10 = this.flag;
                // Setting the state the control already has does nothing, so a pending update is
                // not rerun and a completer is not failed twice.
                if (control.active != z10) {
                    control.active = z10;
                    if (z10) {
                        // A pending update runs once on activation, and pendingUpdate is cleared so
                        // it does not run again.
                        if (control.pendingUpdate) {
                            Camera2CameraControlImpl camera = control.controlImpl;
                            // The listener (kind 4) runs on control.executor once the future built
                            // from ControlResolver completes.
                            FutureChain.from(CallbackToFutureAdapter.getFuture(new ControlResolver(camera, 0))).addListener(new PendingUpdateListener(4, control), control.executor);
                            control.pendingUpdate = false;
                        }
                    } else {
                        // Deactivation fails any outstanding completer with this exception and
                        // then drops it, so a later deactivation finds null and skips this step.
                        OperationCanceledException canceled = new OperationCanceledException("The camera control has became inactive.");
                        CallbackToFutureAdapter.Completer<?> completer = control.completer;
                        if (completer != null) {
                            completer.setException(canceled);
                            control.completer = null;
                        }
                    }
                }
                break;
        }
    }
}
