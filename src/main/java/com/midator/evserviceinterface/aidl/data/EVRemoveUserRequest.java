package com.midator.evserviceinterface.aidl.data;

/**
 * Asks the service to remove a user's enrollment and registrations.
 */
public class EVRemoveUserRequest extends EVUserRequest {
    public static final Creator<EVRemoveUserRequest> CREATOR = creator(EVRemoveUserRequest.class);

    /**
     * No-arg constructor for creator's reflection.
     */
    EVRemoveUserRequest() {
    }

    public EVRemoveUserRequest(String userId) {
        super(userId);
    }
}
