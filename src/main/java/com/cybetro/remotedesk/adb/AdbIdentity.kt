package com.cybetro.remotedesk.adb

import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * Private key and certificate that AdbKeyStore loads or creates together as one ADB client
 * identity.
 */
internal class AdbIdentity(
    val privateKey: PrivateKey,
    val certificate: Certificate
)
