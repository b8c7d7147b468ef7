/*
 * Checks an accessory in two steps. parseSigningKey unwraps the parameter-0 payload, takes the
 * single non-CA certificate, checks that its EC key is 256-bit and allowed to sign, and validates
 * it with PKIX against bundled anchors, then returns the key. verifyChallenge then uses that key
 * to check a raw 64-byte signature over a 32-byte challenge, after re-encoding the signature as
 * DER. Failures from the security APIs are rethrown as IOException.
 */
package app.iap2

import app.bluetooth2.PacketUtils
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.Signature
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey

object MfiCertificateVerifier {
    /**
     * Built on first access from a classpath PEM resource, with no name constraints on the
     * anchors. If loading throws, Kotlin lazy tries again on the next access.
     */
    private val trustAnchors by lazy {
        (javaClass.getResourceAsStream("/io/github/alletro/iap2/mfi3-accessory-ca.pem")
            ?: throw IOException("缺少内置 MFi 3 配件 CA")
        ).use { input ->
            CertificateFactory.getInstance("X.509")
                .generateCertificates(input)
                .map { TrustAnchor(it as X509Certificate, null) }
                .toSet()
        }
    }

    fun parseSigningKey(body: ByteArray): ECPublicKey {
        val certificate = unwrapPayload(body)
        try {
            val factory = CertificateFactory.getInstance("X.509")
            val input = certificate.inputStream()
            val chain = factory.generateCertificates(input).filterIsInstance<X509Certificate>()
            // Certificates with basicConstraints of -1 are not CAs. Zero or several such leaves
            // throw. Any CA certificates in the blob are never added to the validated path.
            val leaf = chain.filter { it.basicConstraints < 0 }.singleOrNull()
                ?: throw CertificateException("需要唯一配件叶证书")
            // Checked after parsing, so bytes after the last certificate are rejected.
            if (input.available() != 0) throw CertificateException("证书后存在多余数据")
            val signingKey = leaf.publicKey as? ECPublicKey
                ?: throw CertificateException("配件公钥不是 EC")
            // Reject keys that are not 256-bit or whose digitalSignature usage bit is explicitly cleared.
            if (signingKey.params.order.bitLength() != 256 ||
                leaf.keyUsage?.firstOrNull() == false
            ) throw CertificateException("配件公钥不能用于 MFi 3 签名")
            // Only anchors whose subject equals the leaf's issuer are kept, so the leaf must be
            // signed directly by a bundled CA.
            val anchors = trustAnchors.filter { it.trustedCert.subjectX500Principal == leaf.issuerX500Principal }.toSet()
                .ifEmpty { throw CertificateException("未收录的配件 CA: ${leaf.issuerX500Principal.name}") }
            val parameters = PKIXParameters(anchors).apply {
                // Turning revocation off means validation needs no CRL or OCSP lookup.
                isRevocationEnabled = false
                addCertPathChecker(MfiExtensionChecker())
            }
            // The path has only the leaf. With no date set, PKIX checks validity against the
            // current time.
            CertPathValidator.getInstance("PKIX").validate(
                factory.generateCertPath(listOf(leaf)),
                parameters,
            )
            return signingKey
        } catch (error: GeneralSecurityException) {
            throw IOException("MFi 3 证书链校验失败: ${error.message}", error)
        }
    }

    /**
     * NONEwithECDSA uses the 32 challenge bytes directly as the digest and does not hash them
     * again.
     */
    fun verifyChallenge(signingKey: ECPublicKey, challenge: ByteArray, body: ByteArray) {
        val signature = unwrapPayload(body)
        if (challenge.size != 32 || signature.size != 64) {
            throw IOException("MFi 3 挑战或签名长度错误")
        }
        // Convert the raw r||s signature into a DER SEQUENCE of two INTEGERs.
        val derPayload = der(signature, signingKey, 0) + der(signature, signingKey, 32)
        // A one-byte short-form length is enough, since each INTEGER is at most 35 bytes, so the
        // payload is at most 70.
        val derSignature = byteArrayOf(0x30, derPayload.size.toByte()) + derPayload
        try {
            Signature.getInstance("NONEwithECDSA").run {
                initVerify(signingKey)
                update(challenge)
                if (!verify(derSignature)) throw IOException("MFi 3 签名与本轮挑战不匹配")
            }
        } catch (error: GeneralSecurityException) {
            throw IOException("MFi 3 挑战签名校验失败: ${error.message}", error)
        }
    }

    /**
     * Same framing rule as extractCertificate, but with no size cap, and it throws instead of
     * returning null.
     */
    fun unwrapPayload(packet: ByteArray): ByteArray =
        PacketUtils.parseTlvList(packet).firstOrNull()?.takeIf {
            it.id == 0 && it.value.isNotEmpty() && it.value.size + 4 == packet.size
        }?.value ?: throw IOException("MFi 参数 0 不完整或重复")

    fun der(signature: ByteArray, certificate: ECPublicKey, offset: Int): ByteArray {
        // Read as an unsigned big-endian number. Offset 0 gives r and offset 32 gives s.
        val component = BigInteger(1, signature.copyOfRange(offset, offset + 32))
        if (component.signum() == 0 || component >= certificate.params.order) {
            throw IOException("MFi 3 签名标量越界")
        }
        // The minimal two's-complement form is 1 to 33 bytes long. A scalar whose top byte is 0x80
        // or more gets a leading 0x00.
        val bytes = component.toByteArray()
        return byteArrayOf(0x02, bytes.size.toByte()) + bytes
    }
}
