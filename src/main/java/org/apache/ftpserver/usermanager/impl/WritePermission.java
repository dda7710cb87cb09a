package org.apache.ftpserver.usermanager.impl;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;

/**
 * An implementation for the {@link Authority} interface The permissionRoot
 * stores the highest level of the file system that is authorized.
 * 
 * 
 */
public class WritePermission implements Authority {

    private String permissionRoot;

    public WritePermission() {
        // The default root "/" is a prefix of every absolute path, so it allows writes anywhere.
        permissionRoot = "/";
    }

    public WritePermission(final String permissionRoot) {
        this.permissionRoot = permissionRoot;
    }

    @Override
    public AuthorizationRequest authorize(final AuthorizationRequest request) {

        // we only handle WriteRequest
        if (request instanceof WriteRequest) {
            final WriteRequest writeRequest = (WriteRequest) request;

            final String requestFile = writeRequest.getFile();
            // if the requested file is below the permission root then return ok
            if (requestFile.startsWith(permissionRoot)) {
                return writeRequest;
            }
        }
        // Non-write requests and paths outside the root both return null.
        return null;
    }

    @Override
    public boolean canAuthorize(final AuthorizationRequest request) {
        return request instanceof WriteRequest;
    }
}
