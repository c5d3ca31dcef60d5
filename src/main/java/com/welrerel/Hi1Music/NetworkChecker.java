/*
 * Walks the interfaces that java.net reports. An interface counts as a network if it is up and has
 * an address, whether or not it reaches anything.
 */
package com.welrerel.Hi1Music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be used, from the machine's network interfaces.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when an interface other than loopback is up and has an address. */
    public static boolean isOnline() {
        return hasInterfaceUp(false);
    }

    /** True when any interface, loopback included, is up and has an address. */
    public static boolean isAvailable() {
        return hasInterfaceUp(true);
    }

    private static boolean hasInterfaceUp(boolean loopback) {
        // An exception from the listing or from any interface ends the whole scan with false, even
        // if a later interface is up.
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, which ends the
            // scan with false.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface n = all.nextElement();
                // An interface that is up but has no address does not count.
                if (n.isUp() && (loopback || !n.isLoopback()) && n.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: none counts as up
        }
        return false;
    }
}
