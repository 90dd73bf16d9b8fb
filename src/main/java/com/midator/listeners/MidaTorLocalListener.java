package com.midator.listeners;

import com.midator.evserviceinterface.constants.EVError;

/**
 * The callback interface used for client applications that are using the local MidaTor services
 */
public interface MidaTorLocalListener extends MidaTorAbstractListener {
    /**
     * Called when an MidaTor enroll request is completed
     *
     * @param success
     *            true if successful
     * @param jwt
     *            Contains jwt ready for server side validation if non null.
     * @param error
     *            If failure, the error should be used to determine failure
     *            cause if non null
     */
    void enrollmentCompleted(boolean success, byte[] jwt, EVError error);

    /**
     * Called when an MidaTor verify request is completed
     *
     * @param success
     *            true if successful
     * @param jwt
     *            Contains jwt ready for server side validation if non null.
     * @param error
     *            If failure, the error should be used to determine failure
     *            cause if non null
     */
    void verificationCompleted(boolean success, byte[] jwt, EVError error);
}
