// Stand-in for the scanner plug-in's error thrown when no camera is available (the scanner plug-in is absent here).
package scanner;

public class NoCameraException extends Exception {
}
