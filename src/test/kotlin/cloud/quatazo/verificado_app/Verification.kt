package cloud.quatazo.verificado_app

import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

// What a server does with DeviceKey's output: decode a "04 || X || Y" hex point, check a
// signature against it, and read the challenge out of an attestation leaf.

fun publicKeyOf(hex: String): PublicKey {
    val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
    val point = ECPoint(BigInteger(hex.substring(2, 66), 16), BigInteger(hex.substring(66), 16))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec::class.java)))
}

fun verifies(hex: String, payload: ByteArray, signature: ByteArray?): Boolean =
    Signature.getInstance("SHA256withECDSA").run { initVerify(publicKeyOf(hex)); update(payload); verify(signature) }

/** The attestationChallenge field (index 4) of the leaf's KeyDescription extension. */
fun attestedChallenge(leafDer: ByteArray): ByteArray {
    val leaf = CertificateFactory.getInstance("X.509").generateCertificate(leafDer.inputStream()) as X509Certificate
    val extension = ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).octets
    return ASN1OctetString.getInstance(ASN1Sequence.getInstance(extension).getObjectAt(4)).octets
}
