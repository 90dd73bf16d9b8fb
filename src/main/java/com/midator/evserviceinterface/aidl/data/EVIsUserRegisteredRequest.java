package com.midator.evserviceinterface.aidl.data;

/**
 * Asks whether a user is registered for the calling app.
 */
public class EVIsUserRegisteredRequest extends EVUserRequest {
    public static final Creator<EVIsUserRegisteredRequest> CREATOR = creator(EVIsUserRegisteredRequest.class);

    /**
     * No-arg constructor for creator's reflection.
     */
    EVIsUserRegisteredRequest() {
    }

    public EVIsUserRegisteredRequest(String userId) {
        super(userId);
    }
}
