/*
 * Tests three helpers directly, without a bound service: EVRemoteServiceHelper's key encryption,
 * EVRemoteValidator's request checks, and EVRemoteDBHelper's records of keys stored per app and
 * user. The helper rejects wraps every failure check, so the exact IllegalArgumentException
 * message text is part of what is tested. The DB test writes into the application's files
 * directory and empties the table with its own delete calls as it goes.
 */
package com.midator.remote;

import static org.junit.Assert.*;

import com.midator.evserviceinterface.aidl.data.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The key encryption, the request validation and the registration DB that the service rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class EVRemoteHelpersTest {

    @Test
    public void encryptedKeyComesBackOnlyWithItsKey() throws Exception {
        // A fresh key from generateMidaTorKey encrypts the data.
        byte[] key = EVRemoteServiceHelper.generateMidaTorKey();
        byte[] data = "private key bytes".getBytes();
        byte[] encrypted = EVRemoteServiceHelper.encryptKey(data, key);

        assertArrayEquals(data, EVRemoteServiceHelper.decryptKey(encrypted, key));
        // A different key yields null rather than an exception or wrong bytes.
        assertNull(EVRemoteServiceHelper.decryptKey(encrypted, EVRemoteServiceHelper.generateMidaTorKey()));
        // Flipping one bit of the ciphertext, 20 bytes from its end, must also make decryption
        // return null.
        encrypted[encrypted.length - 20] ^= 1;
        assertNull(EVRemoteServiceHelper.decryptKey(encrypted, key));
    }

    /**
     * Fails unless the validation throws IllegalArgumentException with exactly this message.
     */
    private static void rejects(String message, ThrowingRunnable validation) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, validation).getMessage());
    }

    @Test
    public void validatorRejections() throws Exception {
        String noUser = "User ID argument is required.";
        rejects("Request is required.", () -> EVRemoteValidator.validate((EVEnrollRequest) null));
        // A user id of only a space is rejected like null or an empty one.
        rejects(noUser, () -> EVRemoteValidator.validate(new EVEnrollRequest(" ", "certificate", null)));
        rejects("License Certificate argument is required on enroll request.",
                () -> EVRemoteValidator.validate(new EVEnrollRequest("alice", null, null)));
        // Seven bytes fail while eight pass further down, which sets the minimum nonce length at
        // 8.
        rejects("Nonce argument must be at least 8 bytes long on verify request.",
                () -> EVRemoteValidator.validate(new EVVerifyRequest("alice", "certificate", new byte[7])));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVVerifyRequest(null, "certificate", new byte[8])));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVRegisterRequest("", "certificate", null)));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVRemoveUserRequest(null)));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVUnregisterUserRequest(null)));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVCheckComplianceRequest(null, "certificate")));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVIsUserEnrolledRequest(null)));
        rejects(noUser, () -> EVRemoteValidator.validate(new EVIsUserRegisteredRequest(null)));

        // A null user key is accepted on an enroll request.
        EVRemoteValidator.validate(new EVEnrollRequest("alice", "certificate", null));
        EVRemoteValidator.validate(new EVVerifyRequest("alice", "certificate", new byte[8]));
    }

    @Test
    public void dbKeepsRecordsByAppAndLowerCasedUser() throws Exception {
        EVRemoteDBHelper db = new EVRemoteDBHelper(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        byte[] appKey = {1}, userKey = {2};
        // The record is inserted with a mixed-case user id, yet the select below returns it
        // lower-cased. Lookups by count and select match any case of the id.
        db.insert(new EVRemoteDBHelper.DBRecord("app1", "hash1", "Alice", appKey, userKey));
        db.insert(new EVRemoteDBHelper.DBRecord("app1", "hash1", "bob", appKey, userKey));
        db.insert(new EVRemoteDBHelper.DBRecord("app2", "hash2", "alice", appKey, userKey));

        assertEquals(new TreeSet<>(Arrays.asList("alice", "bob")), db.select("app1", "hash1"));
        // Records are found only when both app id and app hash match.
        assertEquals(Collections.emptySet(), db.select("app1", "hash2"));
        assertArrayEquals(userKey, db.select("app1", "hash1", "ALICE").getUserKey());
        // A user stored under one app is not visible under another.
        assertNull(db.select("app2", "hash2", "bob"));
        assertEquals(1, db.count("app2", "hash2", "Alice"));

        // The delete overloads narrow in steps. App, hash and user remove one record, a user id
        // alone removes that user under every app, app and hash remove all users of that app, and
        // no arguments clear everything.
        db.delete("app1", "hash1", "BOB");
        assertEquals(Collections.singleton("alice"), db.select("app1", "hash1"));
        db.delete("ALICE");
        assertEquals(0, db.count("app2", "hash2", "alice"));
        db.insert(new EVRemoteDBHelper.DBRecord("app1", "hash1", "carol", appKey, userKey));
        db.delete("app1", "hash1");
        assertEquals(Collections.emptySet(), db.select("app1", "hash1"));
        db.insert(new EVRemoteDBHelper.DBRecord("app2", "hash2", "dave", appKey, userKey));
        db.delete();
        assertEquals(Collections.emptySet(), db.select("app2", "hash2"));

        rejects("User ID is required.", () -> db.delete(""));
        rejects("App ID is required.", () -> db.select(null, "hash1"));
        rejects("App Hash is required.", () -> db.count("app1", "", "alice"));
        rejects("App Key is required.", () -> db.insert(new EVRemoteDBHelper.DBRecord("app1", "hash1", "alice", null, userKey)));
        // A zero-length user key is rejected just like a null app key.
        rejects("User Key is required.", () -> db.insert(new EVRemoteDBHelper.DBRecord("app1", "hash1", "alice", appKey, new byte[0])));
    }
}
