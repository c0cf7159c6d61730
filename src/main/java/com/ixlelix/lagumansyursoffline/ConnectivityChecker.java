package com.ixlelix.lagumansyursoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection, without needing a Context.
 */
final class ConnectivityChecker {
	/**
	 * True when some network interface other than loopback is up.
	 */
	static boolean isOnline() {
		boolean retval = false;

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// Some platforms return null instead of an empty enumeration.
			while ((interfaces != null) && !retval && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// The loop stops at the first interface that is up and not loopback. Being up does
				// not show that the internet can be reached.
				retval = networkInterface.isUp() && !networkInterface.isLoopback();
			}
		} catch (SocketException e) {
			// An error while listing the interfaces counts as offline.
			retval = false;
		}

		return retval;
	}
}
