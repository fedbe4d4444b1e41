// Stands in for sun-security-android's android.sun.security.x509 classes (X509CertInfo, X509CertImpl
// and the field holders they take): the certificate is built and signed by BouncyCastle.
package android.sun.security.x509

import java.math.BigInteger
import java.security.Principal
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name as BcX500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AlgorithmId(val oid: String) {
    companion object { const val sha256WithRSAEncryption_oid = "1.2.840.113549.1.1.11" }
}
class CertificateAlgorithmId(val algorithm: AlgorithmId)
class CertificateVersion(val version: Int) { companion object { const val V1 = 0; const val V2 = 1; const val V3 = 2 } }
class CertificateSerialNumber(val number: BigInteger)
class X500Name(val name: String)
class CertificateSubjectName(val name: X500Name)
class CertificateIssuerName(val name: X500Name)
class CertificateX509Key(val key: PublicKey)
class CertificateValidity(val notBefore: Date, val notAfter: Date)

/** The to-be-signed fields, set by name. */
class X509CertInfo {
    internal val fields = HashMap<String, Any>()
    /**
     * Any name and any value type is stored here, unlike the library's X509CertInfo, which throws
     * CertificateException for an unrecognized name or a value of the wrong class.
     */
    fun set(name: String, value: Any) { fields[name] = value }
    internal inline fun <reified T> get(name: String): T = fields[name] as? T ?: error("X509CertInfo: $name not set")

    companion object {
        const val VERSION = "version"
        const val SERIAL_NUMBER = "serialNumber"
        const val ALGORITHM_ID = "algorithmID"
        const val SUBJECT = "subject"
        const val ISSUER = "issuer"
        const val KEY = "key"
        const val VALIDITY = "validity"
    }
}

/** An X.509 v3 certificate made from [info]; usable once [sign] has run. */
class X509CertImpl(private val info: X509CertInfo) : X509Certificate() {
    private lateinit var cert: X509Certificate

    /**
     * Only the issuer, serial number, validity, subject and key entries are read; VERSION and
     * ALGORITHM_ID are ignored, and BouncyCastle always writes a v3 certificate.
     */
    fun sign(key: PrivateKey, algorithm: String) {
        val validity = info.get<CertificateValidity>(X509CertInfo.VALIDITY)
        val holder = JcaX509v3CertificateBuilder(
            BcX500Name(info.get<CertificateIssuerName>(X509CertInfo.ISSUER).name.name),
            info.get<CertificateSerialNumber>(X509CertInfo.SERIAL_NUMBER).number,
            validity.notBefore, validity.notAfter,
            BcX500Name(info.get<CertificateSubjectName>(X509CertInfo.SUBJECT).name.name),
            info.get<CertificateX509Key>(X509CertInfo.KEY).key,
        ).build(JcaContentSignerBuilder(algorithm).build(key))
        cert = JcaX509CertificateConverter().getCertificate(holder)
    }

    /**
     * Before sign runs, this throws UninitializedPropertyAccessException, whereas the library
     * throws CertificateEncodingException for an unsigned certificate.
     */
    override fun getEncoded(): ByteArray = cert.encoded
    override fun verify(key: PublicKey) = cert.verify(key)
    override fun verify(key: PublicKey, sigProvider: String?) = cert.verify(key, sigProvider)
    override fun toString(): String = if (::cert.isInitialized) cert.toString() else "X509CertImpl(unsigned)"
    override fun getPublicKey(): PublicKey = cert.publicKey
    override fun checkValidity() = cert.checkValidity()
    override fun checkValidity(date: Date?) = cert.checkValidity(date)
    override fun getVersion(): Int = cert.version
    override fun getSerialNumber(): BigInteger = cert.serialNumber
    @Deprecated("") override fun getIssuerDN(): Principal = cert.issuerX500Principal
    @Deprecated("") override fun getSubjectDN(): Principal = cert.subjectX500Principal
    override fun getNotBefore(): Date = cert.notBefore
    override fun getNotAfter(): Date = cert.notAfter
    override fun getTBSCertificate(): ByteArray = cert.tbsCertificate
    override fun getSignature(): ByteArray = cert.signature
    override fun getSigAlgName(): String = cert.sigAlgName
    override fun getSigAlgOID(): String = cert.sigAlgOID
    override fun getSigAlgParams(): ByteArray? = cert.sigAlgParams
    override fun getIssuerUniqueID(): BooleanArray? = cert.issuerUniqueID
    override fun getSubjectUniqueID(): BooleanArray? = cert.subjectUniqueID
    override fun getKeyUsage(): BooleanArray? = cert.keyUsage
    override fun getBasicConstraints(): Int = cert.basicConstraints
    override fun hasUnsupportedCriticalExtension(): Boolean = cert.hasUnsupportedCriticalExtension()
    override fun getCriticalExtensionOIDs(): MutableSet<String>? = cert.criticalExtensionOIDs
    override fun getNonCriticalExtensionOIDs(): MutableSet<String>? = cert.nonCriticalExtensionOIDs
    override fun getExtensionValue(oid: String?): ByteArray? = cert.getExtensionValue(oid)
}
