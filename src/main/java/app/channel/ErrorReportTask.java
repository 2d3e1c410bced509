/*
 * Turns a caught exception into an error reply on a ChannelResult, choosing the error code and
 * message by kind. Kind 0 reports a failed launcher-app listing, kind 1 reports a failed install,
 * and any other kind maps scanner exception types to fixed codes and messages. The two-argument
 * constructor always sets kind to 2, so tasks built with it always take the scanner branch.
 */
package app.channel;

import reply.ChannelResult;
import scanner.ScannerAlreadyStartedException;
import scanner.CameraScannerException;
import scanner.NoCameraException;

public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final Exception error;

    public ErrorReportTask(ChannelResult channelResult, Exception exc, int i) {
        this.kind = i;
        this.callback = channelResult;
        this.error = exc;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String message = this.error.getMessage();
                // When the exception has no message, its simple class name is sent instead, so
                // this code always gets a non-null message.
                this.callback.error("list_launcher_apps_failed", message == null ? this.error.getClass().getSimpleName() : message, null);
                return;
            case 1:
                // The exception message is passed as it is and may be null here.
                this.callback.error("install_failed", this.error.getMessage(), null);
                return;
            default:
                // The checks run in this order and the first match wins; any other type, or a null
                // error, falls through to the generic code.
                if (this.error instanceof ScannerAlreadyStartedException) {
                    this.callback.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    return;
                } else if (this.error instanceof CameraScannerException) {
                    this.callback.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                    return;
                } else if (this.error instanceof NoCameraException) {
                    this.callback.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                    return;
                } else {
                    this.callback.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                    return;
                }
        }
    }

    public ErrorReportTask(Exception exc, ChannelResult channelResult) {
        this.kind = 2;
        this.error = exc;
        this.callback = channelResult;
    }
}
