// Stand-in for the view binding that a dialog's subclass supplies (the dialog's library is absent here).
package K1;

public interface n6 {
}
