/*
 * Modes that MidaTor records through setMode: ENROLL for enrollUser, VERIFY for verifyUser.
 */
package com.midator;

enum EVMode {
    ENROLL, VERIFY, VERIFY_ENROLLMENT;
}
