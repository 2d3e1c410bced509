/*
 * Declares an abstract Dialog base whose subclasses must supply a view binding and also act as
 * lifecycle, back-press dispatcher and saved-state owners.
 */
package dialog;

import androidx.viewbinding.ViewBinding;

import android.app.Dialog;
import android.content.Context;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistryOwner;

public abstract class BaseDialog extends Dialog implements LifecycleOwner, OnBackPressedDispatcherOwner, SavedStateRegistryOwner {
    public abstract ViewBinding getBinding();

    protected BaseDialog(Context context) {
        super(context);
    }
}
