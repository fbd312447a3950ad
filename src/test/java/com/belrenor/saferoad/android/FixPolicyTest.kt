/*
 * Checks FixPolicy.rejection, which returns null for a usable fix and otherwise a reason string.
 * Each case changes one field of a passing default fix, and equal strings show that inputs share a
 * reason.
 */
package com.belrenor.saferoad.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FixPolicyTest {
    private fun reason(provider: String? = "gps", mock: Boolean = false, accuracy: Double = 8.0, ageMs: Long = 0, lat: Double = 37.5, lon: Double = 127.0) =
        FixPolicy.rejection(provider, mock, accuracy, ageMs, lat, lon)

    @Test
    fun rejectsEachUnusableFixWithTheFirstFailingReason() {
        assertNull(reason())
        // Both limits are inclusive: an age of exactly 5000 and an accuracy of exactly 40.0 still
        // pass.
        assertNull(reason(ageMs = 5000, accuracy = 40.0))
        val mock = reason(mock = true)!!
        // A mocked fix gets the mock reason even when its provider and accuracy would also fail,
        // so mock is checked before those.
        assertEquals(mock, reason(mock = true, provider = "network", accuracy = 100.0))
        val network = reason(provider = "network")!!
        assertEquals(network, reason(provider = null))
        val outside = reason(lat = 35.7, lon = 139.7)!!
        // A NaN latitude, and a latitude of 40.0 at the default longitude, get the same reason as
        // a far-off point.
        assertEquals(outside, reason(lat = Double.NaN))
        assertEquals(outside, reason(lat = 40.0))
        val old = reason(ageMs = 5001)!!
        assertEquals(old, reason(ageMs = -1))
        val inaccurate = reason(accuracy = 40.1)!!
        // A negative age, zero accuracy and NaN accuracy are rejected like values above the limit.
        assertEquals(inaccurate, reason(accuracy = 0.0))
        assertEquals(inaccurate, reason(accuracy = Double.NaN))
        assertEquals(5, setOf(mock, network, outside, old, inaccurate).size)
    }
}
