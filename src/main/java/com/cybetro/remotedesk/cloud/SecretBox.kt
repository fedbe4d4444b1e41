package com.cybetro.remotedesk.cloud

/** Encrypts and decrypts data. */
interface SecretBox {
    /**
     * Works on raw bytes; callers convert any text or Base64 themselves.
     */
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(blob: ByteArray): ByteArray
}
