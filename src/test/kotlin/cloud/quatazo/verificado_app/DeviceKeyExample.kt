package cloud.quatazo.verificado_app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

/**
 * Runs every DeviceKey job once, as the app would, and prints what comes back:
 * `mvn -B test -Dtest=DeviceKeyExample`. It plays the host (the keystore stand-in) and the
 * user (the authentication prompt).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceKeyExample {
    /**
     * Each byte becomes two lowercase hex digits, so 0x0a prints as 0a and -1 as ff; a null array
     * gives null, which the string templates print as null.
     */
    private fun hex(bytes: ByteArray?) = bytes?.joinToString("") { "%02x".format(it) }

    @Test
    fun run() {
        // Must run before any DeviceKey call, since it registers the AndroidKeyStore provider the
        // keys live in and empties it.
        AndroidKeyStoreStandIn.install()
        val challenge = "server-nonce-42".toByteArray()
        val payload = "hello".toByteArray()

        val device = DeviceKey.ensure(challenge)!!
        println("ensure(challenge) -> $device")
        println("exists() -> ${DeviceKey.exists()}")
        val signature = DeviceKey.sign(payload)
        println("sign(\"hello\") -> ${hex(signature)} (verifies: ${verifies(device, payload, signature)})")

        val chain = DeviceKey.attestationChain()!!
        val attested = attestedChallenge(chain[0])
        println("attestationChain() -> ${chain.size} certificates (leaf holds the challenge: ${attested.contentEquals(challenge)})")
        println("securityLevel() -> ${DeviceKey.securityLevel()}")

        val consent = DeviceKey.consentEnsure()!!
        println("consentEnsure() -> $consent")
        // Expected to throw because no authentication has been recorded yet; isAuthFailure then
        // classifies the exception.
        try {
            DeviceKey.consentSign(payload)
        } catch (e: Exception) {
            println("consentSign before authentication -> ${e.javaClass.simpleName} (isAuthFailure: ${DeviceKey.isAuthFailure(e)})")
        }
        AndroidKeyStoreStandIn.userAuthenticated()
        val consentSignature = DeviceKey.consentSign(payload)
        println("consentSign after authentication -> ${hex(consentSignature)} (verifies: ${verifies(consent, payload, consentSignature)})")

        println("pinKeyEnsure() -> ${DeviceKey.pinKeyEnsure()}")
        val mac1 = DeviceKey.pinMac("1234".toByteArray())
        val mac2 = DeviceKey.pinMac("1234".toByteArray())
        val mac3 = DeviceKey.pinMac("4321".toByteArray())
        println("pinMac(\"1234\") -> ${hex(mac1)}, again equal: ${mac1.contentEquals(mac2)}, pinMac(\"4321\") differs: ${!mac1.contentEquals(mac3)}")

        val anon = DeviceKey.anonEnsure(2)
        println("anonEnsure(2) -> $anon")
        // anonEnsure entries have the form id:point, so the text before the colon is the id the
        // other anon calls take.
        val id = anon[0].substringBefore(':')
        val anonKey = DeviceKey.anonPublicKey(id)!!
        println("anonPublicKey($id) -> $anonKey")
        val anonSignature = DeviceKey.anonSign(id, payload)
        println("anonSign($id) -> ${hex(anonSignature)} (verifies: ${verifies(anonKey, payload, anonSignature)})")
        DeviceKey.anonDelete(id)
        println("anonDelete($id), then anonPublicKey -> ${DeviceKey.anonPublicKey(id)}")

        DeviceKey.delete()
        println("delete(), then exists() -> ${DeviceKey.exists()}, consentExists() -> ${DeviceKey.consentExists()}")
    }
}
