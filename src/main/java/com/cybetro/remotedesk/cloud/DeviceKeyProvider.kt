package com.cybetro.remotedesk.cloud

/**
 * The device's P-256 signing key: its public half goes to the server at registration, its
 * signatures answer the relay's challenge ([authMessage]).
 */
interface DeviceKeyProvider {
    /** X.509 SubjectPublicKeyInfo of the public key, Base64. */
    fun publicKeyBase64(): String

    /** SHA256withECDSA signature over [data], DER-encoded. */
    fun sign(data: ByteArray): ByteArray

    /** Where the key lives ("StrongBox", "TEE", "Software", ...), for display. */
    val storage: String
}
