package cloud.quatazo.verificado_app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Log

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import javax.crypto.KeyGenerator

object DeviceKey {
    private const val ALIAS = "vdo_device_key_v1"
    private const val STORE = "AndroidKeyStore"

    // Android key attestation extension (KeyDescription).
    private const val KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17"

    // HMAC key for PIN peppering: lives in the StrongBox/TEE,
    // never exportable. Separate from the ECDSA device key.
    private const val PIN_ALIAS = "vdo_pin_pepper_v1"

    fun pinKeyEnsure(): Boolean {
        return try {
            val ks = java.security.KeyStore.getInstance(STORE).apply { load(null) }
            // An existing pepper key is kept. Regenerating it would change every pinMac output for
            // the same input.
            if (ks.containsAlias(PIN_ALIAS)) return true
            // Before API 28 there is no StrongBox, so only the TEE is tried.
            val sbModes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) listOf(true, false) else listOf(false)
            for (sb in sbModes) {
                try {
                    val spec = KeyGenParameterSpec.Builder(
                        PIN_ALIAS,
                        KeyProperties.PURPOSE_SIGN
                    ).setDigests(KeyProperties.DIGEST_SHA256)
                        .apply { if (sb) setIsStrongBoxBacked(true) }
                        .build()
                    val kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_HMAC_SHA256, STORE
                    )
                    kg.init(spec)
                    kg.generateKey()
                    Log.i("VDO-KEY", "pin pepper generated (strongBox=$sb)")
                    return true
                } catch (e: Exception) {
                    // Any failure in StrongBox mode, not only StrongBoxUnavailableException, falls
                    // through to the TEE attempt. A TEE failure ends with false.
                    if (e is android.security.keystore.StrongBoxUnavailableException || sb) continue
                    Log.w("VDO-KEY", "pin pepper unavailable (${e.javaClass.simpleName})")
                    return false
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    /// HMAC-SHA256 over the input with the on-device pepper key.
    fun pinMac(input: ByteArray): ByteArray? {
        return try {
            val ks = java.security.KeyStore.getInstance(STORE).apply { load(null) }
            // Null when pinKeyEnsure never succeeded, so callers must treat a missing pepper as no
            // MAC rather than as an empty one.
            val key = ks.getKey(PIN_ALIAS, null) ?: return null
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(key)
            mac.doFinal(input)
        } catch (e: Exception) {
            Log.w("VDO-KEY", "pin mac failed (${e.javaClass.simpleName})")
            null
        }
    }

    // Ephemeral anonymous signing keys, each stored under ANON_PREFIX + a
    // random hex id.
    private const val ANON_PREFIX = "vdo_anon_key_v1_"

    fun anonEnsure(count: Int): List<String> {
        val out = mutableListOf<String>()
        val rnd = java.security.SecureRandom()
        for (i in 0 until count) {
            val idBytes = ByteArray(16).also { rnd.nextBytes(it) }
            val id = idBytes.joinToString("") { "%02x".format(it) }
            val alias = ANON_PREFIX + id
            try {
                generateAnon(alias)
                val hex = pointHexOf(alias)
                if (hex == null) {
                    // Key without a readable public point: drop it and stop.
                    try {
                        keyStore().deleteEntry(alias)
                    } catch (_: Exception) {}
                    break
                }
                // Each entry is "<32 hex id>:<130 hex point>". The id is what anonSign,
                // anonPublicKey and anonDelete take back.
                out.add("${id}:$hex")
            } catch (e: Exception) {
                Log.w("VDO-KEY", "anon key $i unavailable (${e.javaClass.simpleName})")
                // Generation stops at the first failure, so the list may hold fewer than count
                // entries, and none when count is 0 or below.
                break
            }
        }
        return out
    }

    fun anonPublicKey(id: String): String? = pointHexOf(ANON_PREFIX + id)

    fun anonSign(id: String, payload: ByteArray): ByteArray? {
        val entry = try {
            val ks = java.security.KeyStore.getInstance(STORE).apply { load(null) }
            // Null when the keystore cannot load or the id has no private key. Signing errors
            // below, including missing user authentication, are thrown to the caller.
            ks.getEntry(ANON_PREFIX + id, null) as? java.security.KeyStore.PrivateKeyEntry
        } catch (e: Exception) {
            null
        } ?: return null
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry.privateKey)
        sig.update(payload)
        return sig.sign()
    }

    /**
     * A missing id is not an error; nothing is reported either way.
     */
    fun anonDelete(id: String) {
        try {
            java.security.KeyStore.getInstance(STORE).apply { load(null) }
                .deleteEntry(ANON_PREFIX + id)
        } catch (_: Exception) {}
    }

    /// Generate an anonymous signing key under [alias], StrongBox first
    /// with a TEE fallback.
    private fun generateAnon(alias: String) {
        // User authentication required, valid for CONSENT_AUTH_WINDOW_S
        // seconds; API 30+ takes the authenticator types explicitly.
        for (sb in listOf(true, false)) {
            if (sb && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) continue
            try {
                // The anonymous key gets the same user-authentication binding as the consent key,
                // so anonSign throws until the user has authenticated within the last
                // CONSENT_AUTH_WINDOW_S seconds.
                val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30+, either a strong biometric or the device PIN, pattern or password
                    // opens the window. Before that only the duration can be set.
                    b.setUserAuthenticationParameters(
                        CONSENT_AUTH_WINDOW_S,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                } else {
                    @Suppress("DEPRECATION")
                    b.setUserAuthenticationValidityDurationSeconds(CONSENT_AUTH_WINDOW_S)
                }
                b.setInvalidatedByBiometricEnrollment(false)
                if (sb && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true)
                val spec = b.build()
                val kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE
                )
                kpg.initialize(spec)
                kpg.generateKeyPair()
                return
            } catch (e: Exception) {
                // A missing StrongBox and any other StrongBox-mode failure both move on to the
                // TEE. Only a TEE failure is thrown.
                if (e is android.security.keystore.StrongBoxUnavailableException) continue
                if (sb) continue
                throw e
            }
        }
    }

    /// True when the throwable, or any of its causes, reports that an
    /// auth-bound key was used without a recent user authentication.
    fun isAuthFailure(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            if (t is android.security.keystore.UserNotAuthenticatedException) return true
            // The message check also catches failures that arrive as another exception type, at
            // any depth of the cause chain.
            if (t.message?.contains("KEY_USER_NOT_AUTHENTICATED", ignoreCase = true) == true) return true
            t = t.cause
        }
        return false
    }

    // Seconds a user authentication keeps the auth-bound keys usable.
    private const val CONSENT_AUTH_WINDOW_S = 15

    // Consent key — separate from the device key above. It is bound to user
    // authentication and non-exportable: the Android Keystore has no call to
    // extract private bytes, it only performs signatures with the key.
    private const val CONSENT_ALIAS = "vdo_consent_key_v1"

    fun consentExists(): Boolean = try {
        keyStore().containsAlias(CONSENT_ALIAS)
    } catch (e: Exception) {
        false
    }

    /// Ensure the consent key exists, StrongBox first with a TEE fallback.
    /// Returns the uncompressed P-256 public key as hex, or null when key
    /// generation is unsupported on this device (see `generateConsent`).
    fun consentEnsure(): String? {
        return try {
            if (!consentExists()) generateConsent()
            consentPublicKeyHex()
        } catch (e: Exception) {
            Log.w("VDO-KEY", "no consent key on this device: ${e.message}")
            try {
                // Any thrown failure, including a failed public key read, clears the alias so
                // consentExists does not report a half-made key. A null public key returns null
                // without deleting.
                keyStore().deleteEntry(CONSENT_ALIAS)
            } catch (_: Exception) {
            }
            null
        }
    }

    /// Generate the consent key: bound to user authentication for
    /// CONSENT_AUTH_WINDOW_S seconds, not invalidated by new biometric
    /// enrollment, StrongBox first with a TEE fallback.
    private fun generateConsent() {
        val sbModes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) listOf(true, false) else listOf(false)
        for (sb in sbModes) {
            try {
                val b = KeyGenParameterSpec.Builder(CONSENT_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    b.setUserAuthenticationParameters(
                        CONSENT_AUTH_WINDOW_S,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                } else {
                    @Suppress("DEPRECATION")
                    b.setUserAuthenticationValidityDurationSeconds(CONSENT_AUTH_WINDOW_S)
                }
                // The key survives enrolling a new fingerprint or face, so adding biometrics does
                // not force a new consent key.
                b.setInvalidatedByBiometricEnrollment(false)
                if (sb && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    b.setIsStrongBoxBacked(true)
                }
                val spec = b.build()
                val kpg =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
                kpg.initialize(spec)
                kpg.generateKeyPair()
                Log.i("VDO-KEY", "consent key generated (strongBox=$sb)")
                return
            } catch (e: Exception) {
                // Nothing was registered when StrongBox is missing, so no cleanup is needed before
                // the TEE attempt.
                if (e is android.security.keystore.StrongBoxUnavailableException) {
                    Log.i("VDO-KEY", "no StrongBox for the consent key, using the TEE")
                    continue
                }
                try {
                    keyStore().deleteEntry(CONSENT_ALIAS)
                } catch (_: Exception) {
                }
                if (sb) {
                    Log.i("VDO-KEY", "StrongBox refused the consent key (${e.javaClass.simpleName})")
                    continue
                }
                // No StrongBox and the TEE could not honor the spec either.
                throw e
            }
        }
    }

    /// Uncompressed P-256 public key (0x04 || X || Y) as hex.
    fun consentPublicKeyHex(): String? = pointHexOf(CONSENT_ALIAS)

    /// Sign a payload with the consent key as SHA-256 + ECDSA. The key is
    /// bound to user authentication, so signing without a recent
    /// authentication throws (see `isAuthFailure`).
    fun consentSign(payload: ByteArray): ByteArray? {
        val keyStore = keyStore()
        // Null when the alias is absent. Keystore and signing errors, including
        // UserNotAuthenticatedException, are thrown to the caller.
        val key = keyStore.getKey(CONSENT_ALIAS, null) as? PrivateKey ?: return null
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(payload)
        return sig.sign()
    }

    /// Delete the device key, the consent key, the PIN pepper key and every
    /// anonymous key. Best-effort: a missing alias is not an error.
    fun delete() {
        // Each deletion has its own try so one failure does not stop the rest.
        try {
            keyStore().deleteEntry(ALIAS)
        } catch (_: Exception) {}
        try {
            keyStore().deleteEntry(CONSENT_ALIAS)
        } catch (_: Exception) {}
        try {
            keyStore().deleteEntry(PIN_ALIAS)
        } catch (_: Exception) {}
        try {
            java.security.KeyStore.getInstance(STORE).apply { load(null) }.let { ks ->
                java.util.Collections.list(ks.aliases())
                    .filter { it.startsWith(ANON_PREFIX) }
                    .forEach { ks.deleteEntry(it) }
            }
        } catch (_: Exception) {}
    }

    fun ensure(attestationChallenge: ByteArray? = null): String? {
        return try {
            // An existing key is reused as is, so a challenge passed after the first generation is
            // ignored and attestationChain keeps reflecting the first attempt.
            if (!exists()) generate(attestationChallenge)
            publicKeyHex()
        } catch (e: Exception) {
            Log.w("VDO-KEY", "keystore unavailable: ${e.message}")
            null
        }
    }

    private fun generate(attestationChallenge: ByteArray?) {
        // Attempts from the strongest setup down: StrongBox and attestation
        // are each dropped in turn when the keystore refuses them.
        data class Attempt(val strongBox: Boolean, val attest: Boolean)

        var last: Exception? = null
        // With a challenge, attestation outranks StrongBox: a TEE key with attestation is tried
        // before a StrongBox key without it. Only the last failure is rethrown.
        val attempts = if (attestationChallenge != null) {
            listOf(
                Attempt(strongBox = true, attest = true),
                Attempt(strongBox = false, attest = true),
                Attempt(strongBox = true, attest = false),
                Attempt(strongBox = false, attest = false),
            )
        } else {
            listOf(
                Attempt(strongBox = true, attest = false),
                Attempt(strongBox = false, attest = false),
            )
        }
        for (attempt in attempts) {
            // StrongBox needs API 28.
            if (attempt.strongBox && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) continue
            try {
                val builder = KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                if (attempt.strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(true)
                }
                if (attempt.attest) {
                    builder.setAttestationChallenge(attestationChallenge)
                }
                val spec = builder.build()
                val kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE
                )
                kpg.initialize(spec)
                kpg.generateKeyPair()
                Log.i("VDO-KEY", "device key generated (strongBox=${attempt.strongBox}, attested=${attempt.attest})")
                return
            } catch (e: Exception) {
                if (e is android.security.keystore.StrongBoxUnavailableException) {
                    Log.i("VDO-KEY", "no StrongBox on this device, using the TEE")
                    last = e
                } else {
                    Log.i("VDO-KEY", "refused (strongBox=${attempt.strongBox}, attested=${attempt.attest}): ${e.javaClass.simpleName}")
                    last = e
                    // Discard whatever this attempt may have left
                    // half-registered so the next attempt starts clean.
                    try { keyStore().deleteEntry(ALIAS) } catch (_: Exception) {}
                }
            }
        }
        // Every attempt failed or none could run.
        throw last ?: IllegalStateException("no key generation attempt was made")
    }

    fun exists(): Boolean {
        return try {
            keyStore().containsAlias(ALIAS)
        } catch (e: Exception) {
            false
        }
    }

    private fun keyStore(): java.security.KeyStore {
        return java.security.KeyStore.getInstance(STORE).apply { load(null) }
    }

    fun publicKeyHex(): String? {
        val cert = keyStore().getCertificate(ALIAS) ?: return null
        val ec = cert.publicKey as? ECPublicKey ?: return null
        val w = ec.w
        // Bytes per coordinate, rounded up. For P-256 this is (256 + 7) / 8 = 32, so the output is
        // 1 + 64 = 65 bytes, or 130 hex chars starting with "04".
        val field = (ec.params.curve.field.fieldSize + 7) / 8
        val out = ByteArray(1 + 2 * field)
        out[0] = 0x04
        val x = w.affineX.toByteArray().padTo(field)
        val y = w.affineY.toByteArray().padTo(field)
        x.copyInto(out, 1)
        y.copyInto(out, 1 + field)
        return out.joinToString("") { "%02x".format(it) }
    }

    /// Public point of ANY keystore alias as hex — used to retrieve an
    /// ephemeral anonymous key's pubkey after generation.
    private fun pointHexOf(alias: String): String? {
        val pk = keyStore().getCertificate(alias)?.publicKey as? ECPublicKey ?: return null
        val w = pk.w
        val field = (pk.params.curve.field.fieldSize + 7) / 8
        val out = ByteArray(1 + 2 * field)
        out[0] = 0x04
        w.affineX.toByteArray().padTo(field).copyInto(out, 1)
        w.affineY.toByteArray().padTo(field).copyInto(out, 1 + field)
        return out.joinToString("") { "%02x".format(it) }
    }

    /// Hardware attestation chain → list of DER certs (leaf-first), or
    /// null when the key has no attestation (no challenge was supplied,
    /// or the keystore did not attest it).
    fun attestationChain(): List<ByteArray>? {
        return try {
            // An empty chain makes first() throw, which ends in null through the catch below.
            val certs = keyStore().getCertificateChain(ALIAS) ?: return null
            // No attestation extension → nothing to send.
            val leaf = certs.first() as? X509Certificate ?: return null
            if (leaf.getExtensionValue(KEY_DESCRIPTION_OID) == null) {
                Log.i("VDO-KEY", "key carries no attestation — nothing to send")
                return null
            }
            // Certificates stay in keystore order, leaf first, each DER-encoded.
            certs.map { it.encoded }
        } catch (e: Exception) {
            Log.w("VDO-KEY", "attestation chain unavailable: ${e.message}")
            null
        }
    }

    /// Keystore security level of the device key as a canonical string:
    /// 'strongbox' | 'tee' | 'software'. null if it cannot be read.
    fun securityLevel(): String? {
        return try {
            val key = keyStore().getKey(ALIAS, null) as? PrivateKey ?: return null
            val factory = KeyFactory.getInstance(key.algorithm, STORE)
            val info = factory.getKeySpec(key, KeyInfo::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                    // Trusted environment and the unknown secure levels.
                    else -> "tee"
                }
            } else {
                // Before API 31 StrongBox and TEE cannot be told apart, so a StrongBox key reports
                // "tee" here.
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) "tee" else "software"
            }
        } catch (e: Exception) {
            Log.w("VDO-KEY", "securityLevel unavailable: ${e.message}")
            null
        }
    }

    fun sign(payload: ByteArray): ByteArray? {
        val ks = keyStore()
        // Null only when the key is absent. Keystore and signing errors are thrown to the caller,
        // unlike ensure, which returns null on them.
        val key = ks.getKey(ALIAS, null) as? PrivateKey ?: return null
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(payload)
        return sig.sign()
    }

    /**
     * BigInteger.toByteArray is two's complement, so a 32-byte coordinate with its top bit set
     * comes back as 33 bytes with a leading 0x00. That byte is stripped here. A 31-byte value is
     * left-padded with one zero byte to make 32.
     */
    private fun ByteArray.padTo(n: Int): ByteArray {
        if (size >= n) {
            // Strip a possible leading sign byte.
            val start = if (size == n + 1 && this[0].toInt() == 0) 1 else 0
            return copyOfRange(start, start + n)
        }
        val out = ByteArray(n)
        copyInto(out, n - size)
        return out
    }
}
