package org.apache.ftpserver.usermanager.impl;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;

/**
 * An implementation for the {@link Authority} interface.
 * 
 */
public class ConcurrentLoginPermission implements Authority {

    private final int maxConcurrentLogins;

    private final int maxConcurrentLoginsPerIP;

    /**
     * Constructor - set the maximum allowable concurrent
     * logins for the user.
     */
    public ConcurrentLoginPermission(final int maxConcurrentLogins, final int maxConcurrentLoginsPerIP) {
        this.maxConcurrentLogins = maxConcurrentLogins;
        this.maxConcurrentLoginsPerIP = maxConcurrentLoginsPerIP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthorizationRequest authorize(final AuthorizationRequest request) {

        // we only handle ConcurrentLoginRequest
        if (request instanceof ConcurrentLoginRequest) {

            final ConcurrentLoginRequest concurrentLoginRequest = (ConcurrentLoginRequest) request;

            // check maximum concurrent logins. Anything higher that the maximum
            // we return null - it means request denied.
            if (maxConcurrentLogins != 0) {
                // Equal counts pass. A request is denied only when its count is strictly above the
                // limit.
                if (maxConcurrentLogins < concurrentLoginRequest.getConcurrentLogins()) {
                    return null;
                }
            }

            // check maximum concurrent logins per IP. Anything higher than the maximum
            // we return null - it means request denied.
            if (maxConcurrentLoginsPerIP != 0) {
                if (maxConcurrentLoginsPerIP < concurrentLoginRequest
                                .getConcurrentLoginsFromThisIP()) {
                    return null;
                }
            }

            // set the new maximum values and return
            concurrentLoginRequest.setMaxConcurrentLogins(maxConcurrentLogins);
            // The limits are written onto the request only after both checks pass, and a denied
            // request is returned as null.
            concurrentLoginRequest.setMaxConcurrentLoginsPerIP(maxConcurrentLoginsPerIP);

            return concurrentLoginRequest;
        } else {
            // Any other request type gets null, which is the same result as a denial.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAuthorize(final AuthorizationRequest request) {
        // Must agree with the type test in authorize.
        return request instanceof ConcurrentLoginRequest;
    }
}
