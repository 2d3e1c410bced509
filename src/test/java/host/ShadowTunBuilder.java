// Stand-in for the TUN device: under Robolectric VpnService.Builder has no device behind it (and its
// address parsing needs Android's libcore), so the start's host part and the tests give it one that
// records what it is given and whose establish() returns a real descriptor (the read end of a pipe).
package host;

import android.net.IpPrefix;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each Builder method here records its argument and returns the real builder, so chained calls on
 * it keep working.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** All that the last interface established was given, as the start prints it ("exclude " before an excluded prefix). */
    public static volatile String lastDevice;

    /**
     * There is one shadow per builder, so these lists start empty for each new Builder and keep
     * the order of the calls.
     */
    final List<String> addresses = new ArrayList<>();
    final List<String> dns = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> allowed = new ArrayList<>();
    final List<String> disallowed = new ArrayList<>();

    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        // The InetAddress form goes through the String form via getHostAddress, so both kinds land
        // in routes as text.
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        // Exclusions share the routes list and are marked by the "exclude " prefix, so their order
        // relative to added routes is kept.
        routes.add("exclude " + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(allowed, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(disallowed, packageName);
    }

    /** As on a device, a package that isn't installed throws NameNotFoundException. */
    VpnService.Builder addApplication(List<String> list, String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws for a package that isn't installed before the list changes, so the
        // lists only ever hold installed packages.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        list.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This is a snapshot taken at establish: later calls on this builder don't change it, and
        // each establish overwrites the previous one.
        lastDevice = "addresses " + addresses + " dns " + dns + " routes " + routes + " allowed " + allowed + " disallowed " + disallowed;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Closing the write end leaves the pipe with no writer, so a read of the returned
        // descriptor meets end of stream instead of waiting.
        pipe[1].close();
        return pipe[0];
    }
}
