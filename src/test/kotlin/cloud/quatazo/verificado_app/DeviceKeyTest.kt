package cloud.quatazo.verificado_app

import android.security.keystore.UserNotAuthenticatedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.AndroidKeyStoreStandIn
import java.io.IOException
import java.security.ProviderException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
    private val challenge = "nonce-1".toByteArray()
    private val payload = "payload".toByteArray()
    /**
     * An uncompressed EC point: the 04 prefix, then 128 hex digits holding the 32-byte X and Y
     * coordinates.
     */
    private val point = Regex("04[0-9a-f]{128}")

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun ensureGivesTheDevicePublicKey() {
        val hex = DeviceKey.ensure(challenge)!!
        assertTrue(point.matches(hex))
        assertTrue(DeviceKey.exists())
        assertEquals(hex, DeviceKey.publicKeyHex())
    }

    @Test
    fun signVerifiesAgainstThePublicKey() {
        val hex = DeviceKey.ensure()!!
        assertTrue(verifies(hex, payload, DeviceKey.sign(payload)))
    }

    @Test
    fun attestationChainLeafHoldsTheChallenge() {
        DeviceKey.ensure(challenge)
        assertArrayEquals(challenge, attestedChallenge(DeviceKey.attestationChain()!!.first()))
    }

    @Test
    fun securityLevelTellsStrongBoxFromTee() {
        DeviceKey.ensure()
        assertEquals("tee", DeviceKey.securityLevel())
        DeviceKey.delete()
        // Set after delete and before the next ensure, because ensure keeps an existing key and so
        // would not regenerate it in StrongBox.
        AndroidKeyStoreStandIn.strongBox = true
        DeviceKey.ensure()
        assertEquals("strongbox", DeviceKey.securityLevel())
    }

    @Test
    fun consentEnsureGivesAKeyApartFromTheDeviceKey() {
        val device = DeviceKey.ensure()
        val consent = DeviceKey.consentEnsure()!!
        assertTrue(point.matches(consent))
        assertNotEquals(device, consent)
        assertTrue(DeviceKey.consentExists())
        assertEquals(consent, DeviceKey.consentPublicKeyHex())
    }

    @Test
    fun consentSignNeedsARecentAuthentication() {
        val hex = DeviceKey.consentEnsure()!!
        // assertThrows hands back the thrown exception, so isAuthFailure is checked on exactly
        // what consentSign raised.
        assertTrue(DeviceKey.isAuthFailure(assertThrows(Exception::class.java) { DeviceKey.consentSign(payload) }))
        AndroidKeyStoreStandIn.userAuthenticated()
        assertTrue(verifies(hex, payload, DeviceKey.consentSign(payload)))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        assertTrue(DeviceKey.isAuthFailure(assertThrows(Exception::class.java) { DeviceKey.consentSign(payload) }))
    }

    @Test
    fun isAuthFailureSearchesTheCauseChain() {
        assertTrue(DeviceKey.isAuthFailure(RuntimeException(IllegalStateException(UserNotAuthenticatedException()))))
        // A ProviderException has no authentication-specific type, so this case can only be
        // recognised by its message.
        assertTrue(DeviceKey.isAuthFailure(ProviderException("Keystore: key_user_not_authenticated")))
        // A cause chain with no authentication failure anywhere in it must give false.
        assertFalse(DeviceKey.isAuthFailure(RuntimeException("timeout", IOException())))
    }

    @Test
    fun pinMacIsStableAcrossEnsures() {
        assertTrue(DeviceKey.pinKeyEnsure())
        val mac = DeviceKey.pinMac(payload)!!
        // HMAC-SHA256 output is 32 bytes.
        assertEquals(32, mac.size)
        assertArrayEquals(mac, DeviceKey.pinMac(payload))
        assertFalse(mac.contentEquals(DeviceKey.pinMac("other".toByteArray())))
        // A second pinKeyEnsure still reports true and the MAC is unchanged, so an existing PIN
        // key is kept, not replaced.
        assertTrue(DeviceKey.pinKeyEnsure())
        assertArrayEquals(mac, DeviceKey.pinMac(payload))
    }

    @Test
    fun anonKeysSignUntilDeleted() {
        val entries = DeviceKey.anonEnsure(2)
        assertEquals(2, entries.size)
        // Each entry is a 32-hex-digit (16-byte) id, a colon, then the key's point.
        entries.forEach { assertTrue(it, Regex("[0-9a-f]{32}:04[0-9a-f]{128}").matches(it)) }
        val (id, hex) = entries[0].split(':')
        assertEquals(hex, DeviceKey.anonPublicKey(id))
        AndroidKeyStoreStandIn.userAuthenticated()
        assertTrue(verifies(hex, payload, DeviceKey.anonSign(id, payload)))
        DeviceKey.anonDelete(id)
        assertNull(DeviceKey.anonPublicKey(id))
    }

    @Test
    fun deleteRemovesEveryKey() {
        DeviceKey.ensure()
        DeviceKey.consentEnsure()
        DeviceKey.pinKeyEnsure()
        val id = DeviceKey.anonEnsure(1).single().substringBefore(':')
        DeviceKey.delete()
        assertFalse(DeviceKey.exists())
        assertFalse(DeviceKey.consentExists())
        assertNull(DeviceKey.pinMac(payload))
        assertNull(DeviceKey.anonPublicKey(id))
    }

    @Test
    fun withoutKeysTheJobsGiveNothing() {
        assertNull(DeviceKey.sign(payload))
        assertNull(DeviceKey.consentSign(payload))
        assertNull(DeviceKey.pinMac(payload))
        assertNull(DeviceKey.attestationChain())
        assertNull(DeviceKey.securityLevel())
        // An id that was never created, so there is no key to sign with.
        assertNull(DeviceKey.anonSign("00", payload))
        assertTrue(DeviceKey.anonEnsure(0).isEmpty())
    }

    @Test
    fun ensureKeepsAnExistingKeyAndIgnoresALaterChallenge() {
        val first = DeviceKey.ensure()
        assertEquals(first, DeviceKey.ensure(challenge))
        // The key kept from the first ensure was made without a challenge, so it has no
        // attestation to give, whatever the second call passed.
        assertNull(DeviceKey.attestationChain())
    }
}
