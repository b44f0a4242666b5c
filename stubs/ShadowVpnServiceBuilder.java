/*
 * Stand-in for the device's VPN system, which Robolectric lacks: a shadow of VpnService.Builder
 * with only the members BackgroundService calls. It records what the service asks for and hands
 * out a real open descriptor in place of the tunnel interface.
 */
package com.privebex.mydns.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /**
     * The builder whose establish() gave the last descriptor.
     */
    public static ShadowVpnServiceBuilder established;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Records without checks in this stub, unlike the real Builder, which throws
        // IllegalArgumentException for an invalid address or prefix length.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // Also unchecked here; the real Builder throws IllegalArgumentException for an invalid
        // server address.
        dnsServers.add(address);
        return realBuilder;
    }

    /**
     * Like a device, refuses a package that is not installed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Null while the app is not prepared for VPN, as on a device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        return descriptor;
    }

}
