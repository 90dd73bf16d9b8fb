/*
 * Sends only the user id, which EVUserRequest writes and reads; this class adds no fields of its
 * own.
 */
package com.midator.evserviceinterface.aidl.data;

/**
 * Asks whether a user is enrolled.
 */
public class EVIsUserEnrolledRequest extends EVUserRequest {
    public static final Creator<EVIsUserEnrolledRequest> CREATOR = creator(EVIsUserEnrolledRequest.class);

    EVIsUserEnrolledRequest() {
    }

    public EVIsUserEnrolledRequest(String userId) {
        super(userId);
    }
}
