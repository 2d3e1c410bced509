// Stand-in for the TUN device: under Robolectric VpnService.Builder has no device behind it (and its
// address parsing needs Android's libcore), so the start's host part and the tests give it one that
// records the routes and whose establish() returns a real descriptor (the read end of a pipe).
package host;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The routes of the last interface established ("exclude " before an excluded prefix). */
    public static volatile List<String> lastRoutes;

    final List<String> routes = new ArrayList<>();

    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        routes.add("exclude " + prefix);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastRoutes = routes;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
