// Stand-in for the scanner plug-in's scan result (the scanner plug-in is absent here): the barcodes read.
package n3;

import java.util.List;
import java.util.Map;

public final class d_2 {
    public final List<Map<String, Object>> barcodes;

    public d_2(List<Map<String, Object>> barcodes) {
        this.barcodes = barcodes;
    }
}
