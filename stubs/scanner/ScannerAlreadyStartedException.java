// Stand-in for the scanner plug-in's error thrown when the scanner is started twice (the scanner plug-in is absent here).
package scanner;

public class ScannerAlreadyStartedException extends Exception {
}
