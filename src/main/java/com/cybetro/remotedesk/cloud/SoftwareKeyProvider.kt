/*
 * Implements DeviceKeyProvider with an EC P-256 key pair held in memory, either freshly generated
 * by default or rebuilt from a PKCS#8 private key and an X.509 SubjectPublicKeyInfo public key.
 * The public key is exported as standard Base64 of its X.509 encoding, and data is signed with
 * SHA256withECDSA.
 */
package com.cybetro.remotedesk.cloud

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** A device key held in memory as a software P-256 key pair. */
class SoftwareKeyProvider(val keyPair: KeyPair = generate()) : DeviceKeyProvider {

    override val storage = "Software"

    override fun publicKeyBase64(): String =
        Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /**
     * Each call creates its own Signature instance, so concurrent calls share no state; the result
     * is the DER-encoded ECDSA signature over the SHA-256 hash of data.
     */
    override fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyPair.private)
            update(data)
        }.sign()

    /** PKCS#8 encoding of the private key. */
    fun privateKeyPkcs8(): ByteArray = keyPair.private.encoded

    companion object {
        fun generate(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()

        /**
         * Both encodings must come from the same key pair, and malformed bytes make KeyFactory
         * throw InvalidKeySpecException.
         */
        fun fromEncoded(pkcs8: ByteArray, spki: ByteArray): SoftwareKeyProvider {
            val kf = KeyFactory.getInstance("EC")
            val privateKey = kf.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            val publicKey = kf.generatePublic(X509EncodedKeySpec(spki))
            return SoftwareKeyProvider(
                KeyPair(
                    publicKey,
                    privateKey,
                ),
            )
        }
    }
}
