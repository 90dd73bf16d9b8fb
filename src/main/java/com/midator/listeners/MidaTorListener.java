package com.midator.listeners;

import com.midator.evserviceinterface.constants.EVError;

/**
 * The callback interface used for client applications that are using the local MidaTor services
 */
public interface MidaTorListener extends MidaTorAbstractListener {
    /**
     * Called when an MidaTor enroll request is completed
     *
     * @param success
     *            true if successful
     * @param error
     *            If failure, the error should be used to determine failure
     *            cause if non null
     */
    void enrollmentCompleted(boolean success, EVError error);

    /**
     * Called when an MidaTor verify request is completed
     *
     * @param success
     *            true if successful
     * @param error
     *            If failure, the error should be used to determine failure
     *            cause if non null
     */
    void verificationCompleted(boolean success, EVError error);
}
