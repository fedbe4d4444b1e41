package com.cybetro.remotedesk.adb

import android.content.Context
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import com.cybetro.remotedesk.host.BootStorage
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date

/**
 * Persistent ADB client identity (RSA key + self-signed certificate) kept in
 * `adb/` under [BootStorage.filesDir]. It is generated on first use, or whenever
 * the stored files cannot be read.
 */
internal object AdbKeyStore {

    fun loadOrCreate(context: Context): AdbIdentity {
        val dir = File(BootStorage.filesDir(context), "adb").apply { mkdirs() }
        val keyFile = File(dir, "adbkey")
        val certFile = File(dir, "adbkey.cert")

        // Migrate the key (and cert) from the old app-private dir.
        val legacy = File(context.filesDir, "adb")
        // Migration runs before the existence check, so an identity from the old directory is
        // reused rather than replaced.
        BootStorage.migrateFile(File(legacy, "adbkey"), keyFile)
        BootStorage.migrateFile(File(legacy, "adbkey.cert"), certFile)

        // A key without its certificate, or the reverse, counts as missing, and both files are
        // overwritten.
        if (keyFile.exists() && certFile.exists()) {
            // Unreadable or corrupt files fall through to a fresh identity.
            runCatching {
                // The key file holds PKCS#8 DER, as written from privateKey.encoded below.
                val privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                val certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(certFile.readBytes().inputStream())
                // runCatching is inline, so this return leaves loadOrCreate directly.
                return AdbIdentity(privateKey, certificate)
            }
        }

        // The key is written before the certificate; if the certificate write fails, the next call
        // finds an incomplete pair and regenerates.
        val id = generate()
        keyFile.writeBytes(id.privateKey.encoded)
        certFile.writeBytes(id.certificate.encoded)
        return id
    }

    private fun generate(): AdbIdentity {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Validity starts one day (86,400,000 ms) before now, so a slightly slow clock still
        // accepts it. It ends 3,650 days later, about ten years.
        val now = System.currentTimeMillis()
        val info = X509CertInfo().apply {
            set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
            set(
                X509CertInfo.SERIAL_NUMBER,
                CertificateSerialNumber(BigInteger(64, SecureRandom()))
            )
            // Must match the "SHA256withRSA" algorithm used to sign below.
            val algo = AlgorithmId(AlgorithmId.sha256WithRSAEncryption_oid)
            set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(algo))
            // Subject doubles as issuer because the certificate is self-signed.
            val subject = X500Name("CN=RemoteDesk, O=RemoteDesk, C=US")
            set(X509CertInfo.SUBJECT, CertificateSubjectName(subject))
            set(X509CertInfo.ISSUER, CertificateIssuerName(subject))
            set(X509CertInfo.KEY, CertificateX509Key(keyPair.public))
            set(
                X509CertInfo.VALIDITY,
                CertificateValidity(Date(now - 86_400_000L), Date(now + 10 * 365 * 86_400_000L))
            )
        }
        val cert = X509CertImpl(info).apply { sign(keyPair.private, "SHA256withRSA") }
        return AdbIdentity(keyPair.private, cert)
    }
}
