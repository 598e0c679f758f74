// Stand-in for the device's keystore hardware (TEE / StrongBox) behind the JCA provider
// "AndroidKeyStore", which Robolectric lacks. Compiled with the tests and the example only,
// never into the library. Keys are real (P-256 pairs, random HMAC keys) and live in memory;
// the handles given out export no secret material, as on a device.
package stubs

import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.Mac
import javax.crypto.MacSpi
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private const val KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17"

    /** Whether the stand-in device has a StrongBox. */
    @Volatile
    var strongBox = false

    @Volatile
    private var authenticatedAt: Long? = null

    private val keys = ConcurrentHashMap<String, Handle>()
    private val bc = BouncyCastleProvider()

    private val root: Pair<KeyPair, X509Certificate> by lazy {
        val pair = ecPair(ECGenParameterSpec("secp256r1"))
        val name = X500Principal("CN=Stand-in attestation root")
        pair to certificate(name, pair.public, name, pair.private, BigInteger.ONE, Date(0), Date(4102444800000L), null)
    }

    /** Registers the provider, as the Android runtime does at start, with an empty store. */
    fun install() {
        Security.removeProvider(NAME)
        keys.clear()
        strongBox = false
        authenticatedAt = null
        Security.addProvider(object : Provider(NAME, "1.0", "keystore hardware stand-in") {
            init {
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyPairGenerator.EC", EcGenerator::class.java.name)
                put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
                put("KeyFactory.EC", EcKeyFactory::class.java.name)
                put("Signature.SHA256withECDSA", EcSignature::class.java.name)
                put("Signature.SHA256withECDSA SupportedKeyClasses", Handle::class.java.name)
                put("Mac.HmacSHA256", HmacMac::class.java.name)
                put("Mac.HmacSHA256 SupportedKeyClasses", Handle::class.java.name)
            }
        })
    }

    /** The system's biometric or credential prompt succeeded now. */
    fun userAuthenticated() {
        authenticatedAt = SystemClock.elapsedRealtime()
    }

    /** A key inside the stand-in hardware: usable through this provider, never exported. */
    class Handle(
        val spec: KeyGenParameterSpec,
        val key: Key,
        val chain: Array<Certificate>?,
    ) : PrivateKey, SecretKey {
        override fun getAlgorithm(): String = key.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the stand-in")

    private fun spec(params: AlgorithmParameterSpec?) =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    private fun generating(spec: KeyGenParameterSpec?): KeyGenParameterSpec {
        checkNotNull(spec) { "not initialized" }
        if (spec.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("no StrongBox on this device")
        return spec
    }

    private fun keep(spec: KeyGenParameterSpec, key: Key, chain: Array<Certificate>?) =
        Handle(spec, key, chain).also { keys[spec.keystoreAlias] = it }

    /**
     * Only the authentication window is checked here; the key's purposes, usage count and
     * unlocked-device setting go unchecked, unlike Android's keystore, which refuses a key used
     * outside them.
     */
    private fun use(key: Key?): Key {
        val handle = key as? Handle ?: throw InvalidKeyException("not a key of $NAME")
        val spec = handle.spec
        if (spec.isUserAuthenticationRequired) {
            val at = authenticatedAt
            // A validity of zero or less makes every use throw here, since the elapsed time is
            // always at least that; on Android such a key is authorized per operation through the
            // prompt instead.
            if (at == null || SystemClock.elapsedRealtime() - at >= spec.userAuthenticationValidityDurationSeconds * 1000L) {
                throw UserNotAuthenticatedException("User not authenticated")
            }
        }
        return handle.key
    }

    private fun ecPair(params: AlgorithmParameterSpec): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(params) }.generateKeyPair()

    private fun certificate(
        subject: X500Principal, publicKey: PublicKey, issuer: X500Principal, signer: PrivateKey,
        serial: BigInteger, notBefore: Date, notAfter: Date, keyDescription: ASN1Encodable?,
    ): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey)
        if (keyDescription != null) builder.addExtension(ASN1ObjectIdentifier(KEY_DESCRIPTION_OID), false, keyDescription)
        val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(signer))
        return JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.chain?.first()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.chain?.clone()
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val handle = keys[alias] ?: return null
            val chain = handle.chain ?: return KeyStore.SecretKeyEntry(handle)
            return KeyStore.PrivateKeyEntry(handle, chain)
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * These throw here, while Android's AndroidKeyStore answers them from its entries.
         */
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        /**
         * Nothing can be imported here; Android's provider accepts imported keys and certificates.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }

        override fun generateKeyPair(): KeyPair {
            val spec = generating(spec)
            val pair = ecPair(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            val challenge = spec.attestationChallenge
            val chain: Array<Certificate> = if (challenge == null) {
                arrayOf(certificate(spec.certificateSubject, pair.public, spec.certificateSubject, pair.private,
                    spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter, null))
            } else {
                // KeyDescription: versions, security levels, the challenge, a unique id, and the
                // software- and hardware-enforced authorization lists.
                val level = ASN1Enumerated(if (spec.isStrongBoxBacked) 2 else 1)
                // The unique id and both authorization lists are empty here, unlike a device's
                // attestation, whose lists describe the key, such as its algorithm and purposes.
                val description = DERSequence(arrayOf(ASN1Integer(3), level, ASN1Integer(4), level,
                    DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence()))
                val (rootPair, rootCert) = root
                // The chain here is leaf and root only; a device's chain also carries intermediate
                // certificates.
                arrayOf(certificate(spec.certificateSubject, pair.public, rootCert.subjectX500Principal, rootPair.private,
                    spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter, description), rootCert)
            }
            return KeyPair(pair.public, keep(spec, pair.private, chain))
        }
    }

    class HmacGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = generating(spec)
            return keep(spec, KeyGenerator.getInstance("HmacSHA256").generateKey(), null)
        }
    }

    class EcKeyFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key?, keySpec: Class<T>): T {
            val handle = key as? Handle ?: throw InvalidKeySpecException("not a key of $NAME")
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
            val s = handle.spec
            val level = if (s.isStrongBoxBacked) KeyProperties.SECURITY_LEVEL_STRONGBOX else KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            val info = KeyInfo(
                s.keystoreAlias, true, KeyProperties.ORIGIN_GENERATED, (handle.key as ECKey).params.curve.field.fieldSize,
                s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
                s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else arrayOf(), s.blockModes,
                s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType,
                true, s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
                s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired, level, s.maxUsageCount,
            )
            return keySpec.cast(info)
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = unsupported()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = unsupported()
        override fun engineTranslateKey(key: Key?): Key = unsupported()
    }

    class EcSignature : SignatureSpi() {
        private val signature = Signature.getInstance("SHA256withECDSA")

        override fun engineInitSign(privateKey: PrivateKey?) {
            signature.initSign(use(privateKey) as? PrivateKey ?: throw InvalidKeyException("not a signing key"))
        }

        override fun engineUpdate(b: Byte) = signature.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = signature.update(b, off, len)
        override fun engineSign(): ByteArray = signature.sign()
        override fun engineInitVerify(publicKey: PublicKey?) = unsupported()
        override fun engineVerify(sigBytes: ByteArray?): Boolean = unsupported()
        @Deprecated("JCA legacy")
        override fun engineSetParameter(param: String?, value: Any?) = unsupported()
        @Deprecated("JCA legacy")
        override fun engineGetParameter(param: String?): Any = unsupported()
    }

    class HmacMac : MacSpi() {
        private val mac = Mac.getInstance("HmacSHA256")

        override fun engineInit(key: Key?, params: AlgorithmParameterSpec?) {
            mac.init(use(key) as? SecretKey ?: throw InvalidKeyException("not an HMAC key"))
        }

        override fun engineGetMacLength() = mac.macLength
        override fun engineUpdate(input: Byte) = mac.update(input)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int) = mac.update(input, offset, len)
        override fun engineDoFinal(): ByteArray = mac.doFinal()
        override fun engineReset() = mac.reset()
    }
}
