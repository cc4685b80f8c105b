/*
 * Bundles the caller's SSLContext with its choice of protocols, excluded protocols, cipher suites
 * and host name validation, and exposes fixed tables of the protocols and suites this API accepts.
 * A static block builds, once per class load, a map of the supported suites and a map linking each
 * suite's TLS_ and SSL_ spellings, so a name in either spelling can be matched. Empty arrays mean
 * the caller made no choice.
 */
package com.jalverex.transport;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * TLS on a connection: the caller's SSLContext, its protocol and cipher suite choices and host
 * name validation, beside the protocols and suites this API supports.
 */
public class TransportSSLConfiguration {
    /**
     * Protocol names as the JSSE engine spells them; every instance shares this one array.
     */
    private static final String[] API_SUPPORTED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
    /**
     * Every name here begins with TLS_, and the static block relies on that to form the SSL_
     * spelling.
     */
    private static final String[] API_SUPPORTED_CIPHER_SUITES = {
        "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"};
    /** upper case suite name to the suite */
    private static final Map<String, String> API_CIPHER_MAP = new HashMap<String, String>();
    /** upper case suite name to its other spellings: the SSL_ and TLS_ names of one suite */
    private static final Map<String, String[]> API_CIPHER_ALIASES_MAP = new HashMap<String, String[]>();

    static {
        // Example: TLS_RSA_WITH_AES_128_CBC_SHA gives SSL_RSA_WITH_AES_128_CBC_SHA, because
        // substring(3) drops TLS and keeps the underscore.
        for (String suite : API_SUPPORTED_CIPHER_SUITES) {
            String sslSpelling = "SSL" + suite.substring(3);
            // Only the TLS_ spelling is a key here, so an SSL_ name must go through the alias map
            // first.
            API_CIPHER_MAP.put(suite, suite);
            // Each spelling points to the other, so a look-up from either side finds its partner.
            API_CIPHER_ALIASES_MAP.put(suite, new String[] {sslSpelling});
            API_CIPHER_ALIASES_MAP.put(sslSpelling, new String[] {suite});
        }
    }

    private final SSLContext sslContext;
    /**
     * Empty arrays rather than null, so the not-specified checks can simply test the length.
     */
    private String[] specifiedProtocols = new String[0];
    private String[] excludedProtocols = new String[0];
    private String[] specifiedCipherSuites = new String[0];
    /**
     * Off until the caller enables it.
     */
    private boolean hostNameValidationEnabled = false;

    /** @param sslContext the context whose trust and key managers the connection uses */
    public TransportSSLConfiguration(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /** @return the caller's SSLContext */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /** @return the protocols the caller asked for, in its order; empty when none */
    public String[] getSpecifiedProtocols() {
        return specifiedProtocols;
    }

    /** @param protocols the protocols to use, in order of preference */
    public void setSpecifiedProtocols(String... protocols) {
        // Stores the caller's array as given; a call with no arguments sets an empty array, which
        // counts as not specified again.
        this.specifiedProtocols = protocols;
    }

    /** @return true when the caller gave no protocol list */
    public boolean isProtocolsNotSpecified() {
        return specifiedProtocols.length == 0;
    }

    /** @return the protocols the caller excludes when it gives no list; empty when none */
    public String[] getExcludedProtocols() {
        return excludedProtocols;
    }

    /** @param protocols the protocols to leave out of the engine's when no list is given */
    public void setExcludedProtocols(String... protocols) {
        // Applies only while getSpecifiedProtocols is empty; once a list is given, the exclusions
        // are ignored.
        this.excludedProtocols = protocols;
    }

    /** @return the cipher suites the caller asked for, in its order; empty when none */
    public String[] getSpecifiedCipherSuites() {
        return specifiedCipherSuites;
    }

    /** @param cipherSuites the cipher suites to use, in order of preference */
    public void setSpecifiedCipherSuites(String... cipherSuites) {
        this.specifiedCipherSuites = cipherSuites;
    }

    /** @return true when the caller gave no cipher suite list */
    public boolean isCiphersNotSpecified() {
        return specifiedCipherSuites.length == 0;
    }

    /** @return true when the peer's certificate must name the host connected to */
    public boolean isHostNameValidationEnabled() {
        return hostNameValidationEnabled;
    }

    /** @param enabled whether the peer's certificate must name the host connected to */
    public void setHostNameValidationEnabled(boolean enabled) {
        this.hostNameValidationEnabled = enabled;
    }

    /** @return the protocols this API supports */
    public String[] getApiSupportedProtocols() {
        return API_SUPPORTED_PROTOCOLS;
    }

    /** @return the cipher suites this API supports, by upper case name */
    public Map<String, String> getApiCipherMap() {
        return API_CIPHER_MAP;
    }

    /** @return per upper case suite name, its other spellings */
    public Map<String, String[]> getApiCipherAliasesMap() {
        return API_CIPHER_ALIASES_MAP;
    }
}
