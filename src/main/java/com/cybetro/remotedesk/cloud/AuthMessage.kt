package com.cybetro.remotedesk.cloud

/**
 * The bytes a device signs with its [DeviceKeyProvider] to answer the relay's `challenge`: a fixed
 * label, the device ID and the server's nonce, one per line, UTF-8. The relay checks the signature
 * against the key the ID was registered with.
 */
fun authMessage(deviceId: String, nonce: String): ByteArray =
    "device-auth-v1\n$deviceId\n$nonce".toByteArray(Charsets.UTF_8)
