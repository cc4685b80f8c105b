package com.solacesystems.common.util;

import io.netty.util.NetUtil;

/**
 * Stand-in for the maker's common library, which is not to be had here: tells literal IP
 * addresses from host names, on the text alone (no name lookup).
 */
public final class InetAddressUtil {

    private InetAddressUtil() {
    }

    /** @return true only for a literal IPv4 address */
    public static boolean isIPv4Address(String address) {
        return NetUtil.isValidIpV4Address(address);
    }

    /** @return true only for a literal IPv6 address */
    public static boolean isIPv6Address(String address) {
        return NetUtil.isValidIpV6Address(address);
    }
}
