package app.iap2

import app.bluetooth2.PacketUtils
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertThrows
import org.junit.Test

class MfiChallengeTest {
    /** The car's raw r||s answer to a 32-byte challenge, as 0xAA03 param 0 carries it. */
    @Test
    fun challengeSignatureVerified() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val challenge = ByteArray(32) { it.toByte() }
        val der = Signature.getInstance("NONEwithECDSA").run { initSign(keys.private); update(challenge); sign() }
        // DER SEQUENCE { INTEGER r, INTEGER s } to raw 32-byte r and s.
        val rLength = der[3].toInt()
        val r = BigInteger(der.copyOfRange(4, 4 + rLength))
        val s = BigInteger(der.copyOfRange(6 + rLength, der.size))
        fun raw(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        val body = PacketUtils.encodeParam(raw(r) + raw(s), 0)
        val key = keys.public as ECPublicKey
        MfiCertificateVerifier.verifyChallenge(key, challenge, body)
        assertThrows(IOException::class.java) { MfiCertificateVerifier.verifyChallenge(key, ByteArray(32), body) }
    }
}
