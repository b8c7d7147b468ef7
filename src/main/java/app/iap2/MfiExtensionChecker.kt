/*
 * Adds a path check requiring each certificate to carry the extension with this OID, whose DER
 * value must be 36 bytes: an OCTET STRING of 34 bytes wrapping one of 32 bytes. A failing
 * certificate aborts validation.
 */
package app.iap2

import java.security.cert.CertPathValidatorException
import java.security.cert.Certificate
import java.security.cert.PKIXCertPathChecker
import java.security.cert.X509Certificate

class MfiExtensionChecker : PKIXCertPathChecker() {
  override fun init(forward: Boolean) = Unit

  override fun isForwardCheckingSupported() = false

  override fun getSupportedExtensions(): Set<String> = setOf("1.2.840.113635.100.6.36")

  override fun check(cert: Certificate, unresolved: MutableCollection<String>) {
    val x509 = cert as X509Certificate
    val ext = x509.getExtensionValue("1.2.840.113635.100.6.36")
    if (ext == null ||
        ext.size != 36 ||
        ext[0] != 0x04.toByte() ||
        ext[1] != 0x22.toByte() ||
        ext[2] != 0x04.toByte() ||
        ext[3] != 0x20.toByte())
        throw CertPathValidatorException("MFi 3 能力扩展缺失或格式错误")
    // Marking the OID handled keeps the validator from rejecting it as unrecognised.
    unresolved.remove("1.2.840.113635.100.6.36")
  }
}
