package dialog;

import K1.n6;

import android.app.Dialog;

import androidx.lifecycle.r_2;

import savedstate.SavedStateOwner;

/**
 * Abstract base that joins Dialog with the three interfaces. Subclasses must supply getBinding.
 */
public abstract class BaseDialog extends Dialog implements r_2, TcpConnectTask, SavedStateOwner {
    public abstract n6 getBinding();

    protected BaseDialog() {
        super(null);
    }
}
