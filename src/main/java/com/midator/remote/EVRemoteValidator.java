package com.midator.remote;

import com.midator.evserviceinterface.aidl.data.EVCheckComplianceRequest;
import com.midator.evserviceinterface.aidl.data.EVEnrollRequest;
import com.midator.evserviceinterface.aidl.data.EVIsUserEnrolledRequest;
import com.midator.evserviceinterface.aidl.data.EVIsUserRegisteredRequest;
import com.midator.evserviceinterface.aidl.data.EVParcelable;
import com.midator.evserviceinterface.aidl.data.EVRegisterRequest;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserRequest;
import com.midator.evserviceinterface.aidl.data.EVUnregisterUserRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyRequest;

/**
 * Validates MidaTor Service Request arguments.
 */
public class EVRemoteValidator {
  /**
   * Validates MidaTor Service Request argument.
   *
   * @param request MidaTor Service Request argument to validate.
   */
  private static void validateRequest(EVParcelable request) {
    // Checked first, so the getters in each validate method never run on null.
    if (request == null) {
      throw new IllegalArgumentException("Request is required.");
    }
  }

  /**
   * Validates MidaTor Service Request argument.
   *
   * @param userId User ID argument to validate.
   */
  private static void validateUserId(String userId) {
    // Blank ids are rejected after trimming, but the value itself is passed on untrimmed.
    if (userId == null || userId.trim().length() == 0) {
      throw new IllegalArgumentException("User ID argument is required.");
    }
  }

  /**
   * Validates MidaTor Service Enroll Request argument.
   *
   * @param request Enroll Request argument to validate.
   */
  public static void validate(EVEnrollRequest request) throws Exception {
    validateRequest(request);
    validateUserId(request.getUserId());

    // Null, empty and whitespace-only certificates are all rejected.
    if (request.getLicenseCertificate() == null || request.getLicenseCertificate().trim().length() == 0) {
      throw new IllegalArgumentException("License Certificate argument is required on enroll request.");
    }
  }

  /**
   * Validates MidaTor Service Registration Request argument.
   *
   * @param request Register Request argument to validate.
   */
  public static void validate(EVRegisterRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }

  /**
   * Validates MidaTor Service Verify Request argument.
   *
   * @param request Verify Request argument to validate.
   */
  public static void validate(EVVerifyRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());

    // A null nonce or one shorter than 8 bytes is rejected; longer nonces are accepted.
    if (request.getNonce() == null || request.getNonce().length < 8) {
      throw new IllegalArgumentException("Nonce argument must be at least 8 bytes long on verify request.");
    }
  }

  /**
   * Validates Service Remove User argument.
   *
   * @param request Remove User argument to validate.
   */
  public static void validate(EVRemoveUserRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }

  /**
   * Validates Service Unregister User argument.
   *
   * @param request Unregister User argument to validate.
   */
  public static void validate(EVUnregisterUserRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }

  /**
   * Validates Service Compliance argument.
   *
   * @param request Compliance argument to validate.
   */
  public static void validate(EVCheckComplianceRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }

  /**
   * Validates Service User Enrollment argument.
   *
   * @param request User Enrollment argument to validate.
   */
  public static void validate(EVIsUserEnrolledRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }

  /**
   * Validates Service User Registration argument.
   *
   * @param request User Registration argument to validate.
   */
  public static void validate(EVIsUserRegisteredRequest request) {
    validateRequest(request);
    validateUserId(request.getUserId());
  }
}
