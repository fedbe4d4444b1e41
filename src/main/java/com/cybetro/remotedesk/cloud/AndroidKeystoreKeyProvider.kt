package com.cybetro.remotedesk.cloud

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * EC P-256 signing key generated inside the AndroidKeyStore. The private key never leaves the
 * keystore; [sign] routes through it, so the same code works on a non-extractable key.
 *
 * StrongBox is requested when available. Fallbacks:
 *  - no StrongBox hardware / StrongBox generation failure → the normal TEE keystore key;
 *  - the keystore itself unusable → an app-private *software* P-256 key, persisted in the
 *    no-backup files dir and sealed with the keystore secret box when that works.
 */
class AndroidKeystoreKeyProvider(context: Context) : DeviceKeyProvider {

    private val app = context.applicationContext
    /**
     * Runs keystore and file work during construction. It must stay below app, which loadOrCreate
     * reads, or it would see an uninitialised property.
     */
    private val delegate: DeviceKeyProvider = loadOrCreate()

    override fun publicKeyBase64(): String = delegate.publicKeyBase64()
    override fun sign(data: ByteArray): ByteArray = delegate.sign(data)
    override val storage: String get() = delegate.storage

    /** Loads the software fallback key if present, otherwise the keystore key (generated on first use). */
    private fun loadOrCreate(): DeviceKeyProvider {
        // Software fallback from an earlier keystore failure? Use it: once a device is on
        // software, it stays.
        val fallback = softwareFallbackFile().takeIf { it.exists() }
        if (fallback != null) {
            try {
                return loadSoftware(fallback)
            } catch (t: Throwable) {
                // The unreadable file is left in place. If the keystore path below also fails, it
                // is overwritten with a new software key.
                CloudLog.w(TAG, "software key unreadable", t) // fall through to a keystore key
            }
        }
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // The key is generated only when the alias is missing, so the same key pair and public
            // key survive restarts.
            if (!ks.containsAlias(ALIAS)) generateInKeystore()
            // A non-private-key entry under the alias throws ClassCastException here, and the
            // catch turns that into the software fallback.
            val entry = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            KeystoreKey(entry.privateKey, entry.certificate.publicKey, describe(entry.privateKey))
        } catch (e: Exception) {
            CloudLog.w(TAG, "Keystore EC key unavailable, using a software key", e)
            // Marker byte 1: sealed with the keystore secret box; 0: stored as is.
            val sw = SoftwareKeyProvider()
            val blob = encodeSoftware(sw)
            // If sealing throws, the key is stored unsealed behind marker 0 rather than lost.
            val sealed = runCatching { byteArrayOf(1) + KeystoreSecretBox().encrypt(blob) }
                .getOrElse { byteArrayOf(0) + blob }
            // Written before returning, so later launches load this key instead of retrying the
            // keystore.
            softwareFallbackFile().writeBytes(sealed)
            sw
        }
    }

    /** Generate the keystore key, preferring StrongBox when the hardware has it. */
    private fun generateInKeystore() {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val strongbox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        if (strongbox) {
            try {
                kpg.initialize(genSpec(strong = true))
                kpg.generateKeyPair()
                return
            } catch (e: Exception) {
                CloudLog.w(TAG, "StrongBox key failed, using the TEE", e)
            }
        }
        // Also reached after a StrongBox failure; initialize replaces the StrongBox spec on the
        // same generator.
        kpg.initialize(genSpec(strong = false))
        kpg.generateKeyPair()
    }

    private fun genSpec(strong: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            // No user-auth requirement, so the key stays usable with the screen locked.
        if (strong && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(true)
        return builder.build()
    }

    /** Where the keystore key actually lives (StrongBox vs the TEE). */
    private fun describe(priv: PrivateKey): String = try {
        val info = KeyFactory.getInstance(priv.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(priv, KeyInfo::class.java)
        when {
            // securityLevel exists from API 31. Earlier releases only report secure hardware, so
            // StrongBox shows as TEE there.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                else -> "Keystore (software)"
            }
            info.isInsideSecureHardware -> "TEE"
            else -> "Keystore (software)"
        }
    } catch (t: Throwable) { "Keystore" }

    // ---- software fallback persistence (secret-key wire format: [u16 privLen][priv][pub]) ----

    private fun softwareFallbackFile(): File = File(app.noBackupFilesDir, "rd_device_key.sw")

    private fun encodeSoftware(sw: SoftwareKeyProvider): ByteArray {
        val priv = sw.privateKeyPkcs8()
        val pub = sw.keyPair.public.encoded
        // The length is a big-endian u16, e.g. a 300-byte private key gives 0x01 0x2C. The public
        // key takes all remaining bytes.
        return byteArrayOf(((priv.size shr 8) and 0xFF).toByte(), (priv.size and 0xFF).toByte()) +
            priv + pub
    }

    private fun loadSoftware(f: File): DeviceKeyProvider {
        val disk = f.readBytes()
        // Any marker other than 1 is read as unsealed. An empty file throws here, and loadOrCreate
        // then falls through to the keystore.
        val blob = if (disk[0] == 1.toByte()) KeystoreSecretBox().decrypt(disk.copyOfRange(1, disk.size))
            else disk.copyOfRange(1, disk.size)
        val len = ((blob[0].toInt() and 0xFF) shl 8) or (blob[1].toInt() and 0xFF)
        return SoftwareKeyProvider.fromEncoded(blob.copyOfRange(2, 2 + len),
            blob.copyOfRange(2 + len, blob.size))
    }

    private class KeystoreKey(
        private val priv: PrivateKey,
        private val pub: PublicKey,
        override val storage: String,
    ) : DeviceKeyProvider {
        override fun publicKeyBase64(): String =
            Base64.getEncoder().encodeToString(pub.encoded)

        override fun sign(data: ByteArray): ByteArray {
            // Signature objects keep state, so a fresh one per call keeps concurrent sign calls
            // apart.
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(priv)
            sig.update(data)
            return sig.sign()
        }
    }

    companion object {
        private const val TAG = "DeviceKey"
        const val ALIAS = "rd_device_key"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
