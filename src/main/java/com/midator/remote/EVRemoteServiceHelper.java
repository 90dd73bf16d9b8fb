package com.midator.remote;

import android.util.Log;

import com.midator.evserviceinterface.aidl.data.EVServiceHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MidaTor Service Helper class.
 */
public class EVRemoteServiceHelper {
  private static final String TAG = EVRemoteServiceHelper.class.getSimpleName();

  /**
   * Length passed to the generator; the generated string's bytes become the key.
   */
  private static int KEY_LENGTH = 32;
  private static String DIGEST_ALGORITHM = "SHA1";
  private static String SECRET_KEY_ALGORITHM = "AES";
  private static String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

  /**
   * Generates a key.
   *
   * @return Returns generated key.
   */
  static byte[] generateMidaTorKey() {
    return EVServiceHelper.generate(KEY_LENGTH).getBytes();
  }

  /**
   * Encrypts key with check sum data.
   *
   * @param data Key byte array.
   * @param key  Encryption key byte array.
   * @return Return encrypted key.
   * @throws Exception If fails.
   */
  static byte[] encryptKey(byte[] data, byte[] key) throws Exception {
    // Output layout is the data followed by a 4-byte big-endian sum. For example {1, 2, -1} sums
    // to 2 and becomes {1, 2, -1, 0, 0, 0, 2}, 7 bytes, before encryption.
    final ByteBuffer b = ByteBuffer.allocate(data.length + 4);
    b.put(data);

    // Make checksum
    int checksum = 0;

    for (int i = 0; i < data.length; i++) {
      // Bytes are signed, so negative values lower the sum. Overflow wraps identically here and in
      // decryptKey.
      checksum += data[i];
    }

    b.putInt(checksum);
    byte[] checksumData = b.array();

    return encrypt(checksumData, key);
  }

  /**
   * Decrypts key and check sum data.
   *
   * @param encryptedData Encrypted key byte array.
   * @param key           Encryption key byte array.
   * @return Return decrypted key.
   */
  static byte[] decryptKey(byte[] encryptedData, byte[] key) {
    // Returns null on any decryption failure or checksum mismatch, so callers cannot tell the two
    // apart.
    byte[] decryptedData;

    try {
      decryptedData = decrypt(encryptedData, key);
    } catch (Throwable ex) {
      return null;
    }

    if (decryptedData == null) {
      return null;
    }

    // Make checksum
    int checksum = 0;

    // Sums everything except the trailing 4 checksum bytes, matching how encryptKey built the sum.
    for (int i = 0; i < decryptedData.length - 4; i++) {
      checksum += decryptedData[i];
    }

    // Check checksum
    final ByteBuffer b = ByteBuffer.wrap(decryptedData, decryptedData.length - 4, 4);
    // Read big-endian, the ByteBuffer default, matching putInt in encryptKey.
    final int encryptedChecksum = b.getInt();

    if (checksum != encryptedChecksum) {
      Log.w(TAG, "Decrypted key is invalid.");
      return null;
    }

    // Remove checksum data
    final byte[] data = new byte[decryptedData.length - 4];
    // Strips the 4-byte checksum so the caller gets back exactly the data given to encryptKey.
    System.arraycopy(decryptedData, 0, data, 0, decryptedData.length - 4);

    return data;
  }

  /**
   * Decrypts key with specified algorithm and keys.
   *
   * @param data Key byte array.
   * @param key  Encryption key byte array.
   * @return Return decrypted key.
   * @throws Exception If fails.
   */
  static byte[] decrypt(byte[] data, byte[] key) throws Exception {
    // The IV is the first 16 bytes of the key, so encrypt and decrypt agree only when given the
    // same key. The key must be 16, 24 or 32 bytes for AES, or init throws.
    final byte[] iv = Arrays.copyOfRange(key, 0, 16);
    final IvParameterSpec ivSpec = new IvParameterSpec(iv);
    final SecretKeySpec sks = new SecretKeySpec(key, SECRET_KEY_ALGORITHM);

    final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
    cipher.init(Cipher.DECRYPT_MODE, sks, ivSpec);

    return cipher.doFinal(data);
  }

  /**
   * Encrypts key with specified algorithm and key data.
   *
   * @param data Key byte array.
   * @param key  Encryption key byte array.
   * @return Return encrypted key.
   * @throws Exception If fails.
   */
  static byte[] encrypt(byte[] data, byte[] key) throws Exception {
    // Same IV derivation as decrypt; change both together or existing data can no longer be
    // decrypted.
    final byte[] iv = Arrays.copyOfRange(key, 0, 16);
    final IvParameterSpec ivSpec = new IvParameterSpec(iv);
    final SecretKeySpec sks = new SecretKeySpec(key, SECRET_KEY_ALGORITHM);

    final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
    cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);

    return cipher.doFinal(data);
  }

  /**
   * Gets digest with specified algorithm.
   *
   * @param data Key byte array.
   * @return Return digested data.
   * @throws Exception If fails.
   */
  public static byte[] digest(byte[] data) throws Exception {
    // SHA1, so the result is always 20 bytes. A fresh instance per call keeps this safe across
    // threads.
    MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
    md.reset();
    md.update(data);
    return md.digest();
  }
}
