/*
 * Accepts a URL string only if it is https on host phones.example, has no user info and uses no
 * port other than 443; unparsable input returns false.
 */
package com.telribex.app;

import java.net.URI;

final class TrustedOrigin {
    private TrustedOrigin() {}

    static boolean accepts(String rawUrl) {
        try {
            URI url = new URI(rawUrl);
            boolean https = "https".equalsIgnoreCase(url.getScheme());
            boolean host = "phones.example".equalsIgnoreCase(url.getHost());
            boolean noUserInfo = url.getRawUserInfo() == null;
            // getPort returns -1 when no port is written, so both a bare host and an explicit :443
            // pass.
            boolean defaultPort = url.getPort() == -1 || url.getPort() == 443;
            return https && host && noUserInfo && defaultPort;
        } catch (Exception e) {
            return false;
        }
    }
}
