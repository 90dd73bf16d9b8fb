/*
 * Runs one client session against the bound remote service and prints each result, with no
 * assertions. It gets the version and shows the capture window. It enrolls alice with five eye
 * frames, then verifies her with a fresh nonce and checks the returned signature against the
 * public key from enrollment. It tries again with other eyes, lists users, removes alice and
 * removes the window.
 */
package com.midator.remote;

import com.midator.core.CameraFrames;
import com.midator.evserviceinterface.aidl.data.EVEnrollCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVEnrollRequest;
import com.midator.evserviceinterface.aidl.data.EVRemoveUserRequest;
import com.midator.evserviceinterface.aidl.data.EVServiceHelper;
import com.midator.evserviceinterface.aidl.data.EVVerifyCompletionRequest;
import com.midator.evserviceinterface.aidl.data.EVVerifyRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * The remote service as a client app uses it, with Robolectric as the Android host:
 * mvn -q test -Dtest=RemoteServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceExample {

    @Test
    public void run() throws Exception {
        // false leaves registration enabled in the service's meta-data.
        RemoteHost host = new RemoteHost(false);
        RemoteHost.Client client = new RemoteHost.Client();
        System.out.println("bound: getVersion -> " + host.binder.getVersion().getVersion());

        host.showWindow(client);
        System.out.println("setupWindow -> " + client.calls);

        host.binder.enrollUser(new EVEnrollRequest("alice", "certificate", null), client);
        host.frames(CameraFrames.EYES, 5);
        // The completion is read straight after the frames, with no idle in between, so it must
        // have arrived while the frames were being delivered.
        EVEnrollCompletionRequest enrolled = client.enrolled;
        System.out.println("enrollUser(alice) -> " + enrolled.getEnrollmentResult() + ", user key "
                + EVServiceHelper.data2string(enrolled.getUserKey()) + ", public key of " + enrolled.getPublicKey().length + " bytes");

        // A 16-unit value from EVServiceHelper.generate, turned into bytes; the same array is sent
        // and later checked against the signature.
        byte[] nonce = EVServiceHelper.generate(16).getBytes();
        host.binder.verifyUser(new EVVerifyRequest("alice", "certificate", nonce), client);
        host.frames(CameraFrames.EYES, 5);
        EVVerifyCompletionRequest verified = client.verified;
        // The public key arrives X.509-encoded from enrollment, and verification's signed nonce
        // must be an SHA1withRSA signature over exactly the nonce bytes sent.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(enrolled.getPublicKey())));
        signature.update(nonce);
        System.out.println("verifyUser(alice) -> " + verified.getVerificationResult() + ", same user key "
                + Arrays.equals(enrolled.getUserKey(), verified.getUserKey())
                + ", nonce signature verified with the public key: " + signature.verify(verified.getSignedNonce()));

        host.binder.verifyUser(new EVVerifyRequest("alice", "certificate", nonce), client);
        // Fifteen frames of other eyes, where five matching frames were enough before; the printed
        // result shows how the service answered a face that does not match.
        host.frames(CameraFrames.OTHER, 15);
        System.out.println("verifyUser(alice) with other eyes -> " + client.verified.getVerificationResult());

        System.out.println("getEnrolledUsers -> " + host.binder.getEnrolledUsers().getUserIds());
        System.out.println("getRegisteredUsers -> " + host.binder.getRegisteredUsers().getUserIds());
        host.binder.removeUser(new EVRemoveUserRequest("alice"));
        System.out.println("removeUser(alice), getEnrolledUsers -> " + host.binder.getEnrolledUsers().getUserIds());

        host.binder.removeWindow();
        // The window removal reaches the client through the main looper, so idle must run before
        // the last call recorded is the removal.
        host.idle();
        System.out.println("removeWindow -> " + client.calls.get(client.calls.size() - 1));
        host.close();
    }
}
