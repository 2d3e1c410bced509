// Stand-in for the scanner plug-in's scan result (the scanner plug-in is absent here): the barcodes read.
package scanner;

import java.util.List;
import java.util.Map;

public final class ScanResult {
    public final List<Map<String, Object>> barcodes;

    public ScanResult(List<Map<String, Object>> barcodes) {
        this.barcodes = barcodes;
    }
}
