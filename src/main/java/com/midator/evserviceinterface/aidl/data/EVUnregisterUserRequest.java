package com.midator.evserviceinterface.aidl.data;

/**
 * Asks the service to remove a user's registration for the calling app.
 */
public class EVUnregisterUserRequest extends EVUserRequest {
    public static final Creator<EVUnregisterUserRequest> CREATOR = creator(EVUnregisterUserRequest.class);

    /**
     * Adds no fields. The user id travels through EVUserRequest's writeFields and readFields.
     */
    EVUnregisterUserRequest() {
    }

    public EVUnregisterUserRequest(String userId) {
        super(userId);
    }
}
