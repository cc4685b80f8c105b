package com.solacesystems.common.util;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the maker's common library, which is not to be had here: sets the SNI host name.
 */
public final class SNIUtil {

    private SNIUtil() {
    }

    /** Sets host as the one SNI host name of the parameters. */
    public static void setServerNames(SSLParameters sslParameters, String host) {
        sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
    }
}
