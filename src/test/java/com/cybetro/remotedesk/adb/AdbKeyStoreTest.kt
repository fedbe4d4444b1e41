/*
 * Checks that the stored ADB identity is a self-signed SHA256withRSA certificate whose private key
 * belongs to it, and that a second load returns the same certificate rather than a new one.
 */
package com.cybetro.remotedesk.adb

import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbKeyStoreTest {
    @Test fun identityIsASelfSignedCertificateForItsKeyAndIsKept() {
        val ctx = RuntimeEnvironment.getApplication()
        val id = AdbKeyStore.loadOrCreate(ctx)
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(id.certificate.encoded.inputStream()) as X509Certificate
        // Verifying with the certificate's own public key succeeds only if that key signed it.
        cert.verify(cert.publicKey)
        cert.checkValidity()
        assertEquals("SHA256withRSA", cert.sigAlgName)
        assertEquals(cert.subjectX500Principal, cert.issuerX500Principal)
        // Signing one byte with the stored private key and verifying with the certificate's key
        // shows the two form a pair.
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(id.privateKey); update(byteArrayOf(7)); sign() }
        assertTrue(Signature.getInstance("SHA256withRSA").run { initVerify(cert.publicKey); update(byteArrayOf(7)); verify(sig) })
        assertArrayEquals(id.certificate.encoded, AdbKeyStore.loadOrCreate(ctx).certificate.encoded)
    }
}
