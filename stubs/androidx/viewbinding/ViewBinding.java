// Stand-in for AndroidX's view binding type, which no registry here serves: what a dialog's subclass supplies.
package androidx.viewbinding;

/**
 * Declares no getRoot(), which AndroidX's ViewBinding requires.
 */
public interface ViewBinding {
}
