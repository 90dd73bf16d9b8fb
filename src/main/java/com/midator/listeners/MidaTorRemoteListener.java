package com.midator.listeners;

import com.midator.evserviceinterface.constants.EVError;

/**
 * The callback interface used for client applications that are using the remote MidaTor services
 */
public interface MidaTorRemoteListener {
    /**
     * Called when an MidaTor verify request to the MidaTorService is completed
     *
     * @param success
     *            true if successful
     * @param jwt
     *            Contains jwt ready for server side validation if non null.
     * @param error
     *            If failure, the error should be used to determine failure cause
     *            if non null
     */
    void verificationCompleted(boolean success, byte[] jwt, EVError error);
}
