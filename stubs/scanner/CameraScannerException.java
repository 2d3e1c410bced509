// Stand-in for the scanner plug-in's error thrown when the camera cannot be opened (the scanner plug-in is absent here).
package scanner;

public class CameraScannerException extends Exception {
}
