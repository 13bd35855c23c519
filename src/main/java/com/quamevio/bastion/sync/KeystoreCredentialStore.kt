/*
 * Keeps per-profile passwords and key passphrases, plus one provisioning passphrase, in
 * SharedPreferences, each encrypted with AES-GCM under one Android Keystore key made on first use.
 * Every public method maps to a prefixed preference key and goes through put, which encrypts and
 * stores Base64 "iv:ciphertext", or get, which splits, decodes and decrypts. A null value removes
 * the entry, and any decoding or decryption failure reads as null.
 */
package com.quamevio.bastion.sync

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreCredentialStore(private val prefs: SharedPreferences) : CredentialStore {
  override fun putPassword(profileId: String, password: String?) = put("$KEY_PASSWORD_PREFIX$profileId", password)
  override fun getPassword(profileId: String): String? = get("$KEY_PASSWORD_PREFIX$profileId")
  override fun putKeyPassphrase(profileId: String, passphrase: String?) = put("$KEY_PASSPHRASE_PREFIX$profileId", passphrase)
  override fun getKeyPassphrase(profileId: String): String? = get("$KEY_PASSPHRASE_PREFIX$profileId")
  /**
   * An empty provisioning passphrase becomes null, so it removes the entry instead of encrypting
   * an empty string.
   */
  override fun putProvisioningPassphrase(passphrase: String?) = put(KEY_PROVISIONING_PASSPHRASE, passphrase?.takeIf { it.isNotEmpty() })
  override fun getProvisioningPassphrase(): String? = get(KEY_PROVISIONING_PASSPHRASE)

  /** Presence check without a decrypt. */
  override fun hasProvisioningPassphrase(): Boolean = prefs.contains(KEY_PROVISIONING_PASSPHRASE)
  /**
   * Only this profile's two entries go; the provisioning passphrase is kept.
   */
  override fun clear(profileId: String) {
    prefs.edit().remove("$KEY_PASSWORD_PREFIX$profileId").remove("$KEY_PASSPHRASE_PREFIX$profileId").apply()
  }

  private fun put(key: String, value: String?) {
    if (value == null) { prefs.edit().remove(key).apply(); return }
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed, so the cipher makes a fresh one per write; it is read back from cipher.iv
    // and stored beside the ciphertext, as decryption needs it.
    cipher.init(Cipher.ENCRYPT_MODE, masterKey())
    val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    prefs.edit()
      .putString(key, "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(ciphertext, Base64.NO_WRAP)}")
      .apply()
  }

  private fun get(key: String): String? {
    val stored = prefs.getString(key, null) ?: return null
    return try {
      // With limit = 2 the data part is everything after the first colon; a value with no colon
      // throws here, and the catch turns that into null.
      val (ivPart, dataPart) = stored.split(":", limit = 2).let { it[0] to it[1] }
      val iv = Base64.decode(ivPart, Base64.NO_WRAP)
      val ciphertext = Base64.decode(dataPart, Base64.NO_WRAP)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      // A wrong key, IV or altered ciphertext fails the GCM tag check in doFinal, which also ends
      // as null.
      cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
      String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    } catch (_: Exception) {
      null
    }
  }

  private fun masterKey(): SecretKey {
    // The keystore must be loaded before its entries can be read.
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    generator.init(
      KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    // The key is created inside the Keystore under KEY_ALIAS, so later calls find the existing
    // entry and return it without generating again.
    return generator.generateKey()
  }

  companion object {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "bastion_sync_credentials"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val KEY_PASSWORD_PREFIX = "sync_cred_pw_"
    private const val KEY_PASSPHRASE_PREFIX = "sync_cred_kp_"
    private const val KEY_PROVISIONING_PASSPHRASE = "sync_cred_provpass"
  }
}
