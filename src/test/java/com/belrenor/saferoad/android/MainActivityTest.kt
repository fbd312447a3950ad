/*
 * Runs the launcher activity under Robolectric with a WebView shadow that records every script,
 * then calls the JavaScript bridge directly and reads back the receive(...) messages as JSON.
 * Fixes and GNSS status are injected through the shadow LocationManager. The main looper is idled
 * or moved forward so that queued work and timed events run. Each test must call launch first,
 * since it sets controller, page and bridge. received consumes the recorded scripts, so each call
 * sees only messages sent since the previous one.
 */
package com.belrenor.saferoad.android

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.Page::class])
class MainActivityTest {
    /** Keeps every script that the web view is given; Robolectric's own shadow keeps only the last. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        /**
         * Scripts are kept in call order until received clears them.
         */
        val scripts = mutableListOf<String>()

        /**
         * Replaces the shadow's own method, so scripts are recorded but never run, and the
         * callback is ignored.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The network provider is enabled before any activity exists, so a watch can register a
     * network listener beside the GPS one.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(NETWORK_PROVIDER, true) }
    /**
     * Work queued on the main thread runs only when the tests idle this looper.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var page: Page
    private lateinit var bridge: MainActivity.Bridge

    /** Starts the manifest's launcher activity, as Android does. */
    private fun launch(vararg permissions: String) {
        // Permissions are granted before the activity is built; launch() with no arguments leaves
        // location permission denied.
        shadowOf(app).grantPermissions(*permissions)
        looper.idleFor(Duration.ofSeconds(10))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Resolving the class from the launcher intent also checks the manifest entry, and setup()
        // carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
        // The activity sets the WebView as its content view, so it is the first child of the
        // content frame, and extract yields the Page shadow.
        page = Shadow.extract(controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        bridge = page.getJavascriptInterface("NativeGps") as MainActivity.Bridge
    }

    /** The messages of one type that the page received since the last call. */
    private fun received(type: String): List<JSONObject> {
        // Idling first runs pending main-thread work, so messages queued by earlier calls are
        // recorded.
        looper.idle()
        // Stripping the wrapper leaves the JSON object, so receive({"type":"position",...}) parses
        // to an object whose type is position.
        val all = page.scripts.map { JSONObject(it.removePrefix("receive(").removeSuffix(")")) }
        // Messages of other types are discarded here too, not saved for a later call.
        page.scripts.clear()
        return all.filter { it.getString("type") == type }
    }

    private fun fix(provider: String = GPS_PROVIDER, ageMs: Long = 0, accuracy: Float = 8f, latitude: Double = 37.5665) =
        Location(provider).apply {
            this.latitude = latitude
            longitude = 126.978
            this.accuracy = accuracy
            // The fix is backdated on the elapsed-realtime clock: ageMs = 1500 places it
            // 1,500,000,000 ns before now.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
            locations.simulateLocation(this)
        }

    private fun errors() = received("location-error").map { it.getInt("code") }
    private fun ids(messages: List<JSONObject>) = messages.map { it.getInt("id") }
    /**
     * Counts GPS update listeners, which shows whether any watch is holding the GPS sensor.
     */
    private fun listening() = locations.getLocationUpdateListeners(GPS_PROVIDER).size

    @Test
    fun startShowsThePageWithTheBridge() {
        launch()
        val info = app.packageManager.getActivityInfo(controller.get().componentName, 0)
        assertEquals(R.style.AppTheme, info.themeResource)
        assertEquals(R.drawable.app_icon, info.applicationInfo.icon)
        assertTrue(app.getDrawable(R.drawable.app_icon) != null)
        assertEquals("file:///android_asset/index.html", page.lastLoadedUrl)
        assertTrue(app.assets.open("index.html").reader().readText().contains("NativeGps.start"))
        // Without a location permission, diagnostics report the permission as denied.
        bridge.diagnostics()
        assertEquals("denied", received("diagnostics").single().getString("permission"))
    }

    @Test
    fun watchDeliversEachFixTakenAfterTheStartOnce() {
        launch(ACCESS_FINE_LOCATION)
        bridge.start(1)
        looper.idleFor(Duration.ofSeconds(2))
        bridge.start(2)
        bridge.start(2)
        // Starting id 2 twice still leaves one GPS listener, shared by both watches.
        assertEquals(1, listening())
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size)
        // Discards whatever the starts produced, so only positions from the next fix are counted.
        received("position")
        fix(ageMs = 1000)
        // The fix is 1000 ms old, so it predates id 2's start and reaches only id 1, which started
        // 2 s earlier.
        assertEquals(listOf(1), ids(received("position")))
        looper.idleFor(Duration.ofSeconds(2))
        val before = System.currentTimeMillis()
        fix(ageMs = 1500)
        val positions = received("position")
        // After 2 s more, a 1500 ms old fix came after both starts, so each id gets it exactly
        // once despite the repeated start.
        assertEquals(listOf(1, 2), ids(positions))
        val position = positions[0].getJSONObject("position")
        // The wall clock runs on in tests; the fix's age is exact.
        assertTrue(position.getLong("timestamp") in before - 1500..System.currentTimeMillis() - 1500)
        position.remove("timestamp")
        // speed and heading are null because the fix sets neither, and the float accuracy 8f is
        // serialized as 8.
        assertEquals("""{"source":"gps","mock":false,"coords":{"latitude":37.5665,"longitude":126.978,"accuracy":8,"speed":null,"heading":null}}""", position.toString())
    }

    @Test
    fun stopEndsTheIdAndTheLastStopsTheSensors() {
        launch(ACCESS_FINE_LOCATION)
        bridge.start(1)
        bridge.start(2)
        bridge.stop(1)
        fix()
        // After stop(1), a fix reaches only id 2.
        assertEquals(listOf(2), ids(received("position")))
        bridge.stop(2)
        assertEquals(0, listening())
    }

    @Test
    fun rejectedFixIsNotDeliveredAndShowsInDiagnostics() {
        launch(ACCESS_FINE_LOCATION)
        bridge.start(1)
        // An accuracy of 50 is above the 40.0 limit that FixPolicyTest shows, so the fix is not
        // delivered.
        fix(accuracy = 50f)
        assertEquals(0, received("position").size)
        bridge.diagnostics()
        // Diagnostics carry the same string that FixPolicy returns for this fix.
        assertEquals(FixPolicy.rejection("gps", false, 50.0, 0, 37.5665, 126.978), received("diagnostics").single().getString("rejection"))
    }

    @Test
    fun permissionIsAskedAndItsResultHandedOn() {
        launch()
        bridge.start(1)
        val request = shadowOf(controller.get()).lastRequestedPermission
        // 40 is the request code that MainActivity checks in its permission result.
        assertEquals(40, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // A result with any other request code is ignored, and no error reaches the page.
        controller.get().onRequestPermissionsResult(41, request.requestedPermissions, denied)
        assertEquals(0, received("location-error").size)
        controller.get().onRequestPermissionsResult(40, request.requestedPermissions, denied)
        // Denial under code 40 sends an error with code 1 and leaves no GPS listener.
        assertEquals(listOf(1), errors())
        assertEquals(0, listening())
        launch()
        bridge.start(2)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The app holds the permission before the result arrives, so the watch can begin, and the
        // next fix reaches id 2.
        controller.get().onRequestPermissionsResult(40, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        fix()
        assertEquals(listOf(2), ids(received("position")))
    }

    @Test
    fun errorsReachThePageAndStopTheId() {
        launch(ACCESS_FINE_LOCATION)
        bridge.start(1)
        looper.idleFor(Duration.ofSeconds(60))
        // A minute with no fix sends code 3 and releases the GPS listener.
        assertEquals(listOf(3), errors())
        assertEquals(0, listening())
        bridge.start(2)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        // Turning off the GPS provider sends code 2 and stops the running watch.
        assertEquals(listOf(2), errors())
        assertEquals(0, listening())
        bridge.start(3)
        // With GPS still off, a new start reports code 2 again.
        assertEquals(listOf(2), errors())
    }

    @Test
    fun diagnosticsReportSatellitesAndTheNetworkReference() {
        launch(ACCESS_COARSE_LOCATION)
        bridge.diagnostics()
        // With only coarse permission, diagnostics report approximate.
        assertEquals("approximate", received("diagnostics").single().getString("permission"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        bridge.start(1)
        locations.simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 10f, 90f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20f, 10f, 90f, true, true, false, false, 0f, false, 0f).build())
        val gps = fix()
        val network = fix(NETWORK_PROVIDER, latitude = 37.5675)
        bridge.diagnostics()
        val diagnostics = received("diagnostics").last()
        // The network fix lies 0.001 degrees further north, and the reported gap must match
        // Location.distanceTo within 0.01.
        assertEquals(gps.distanceTo(network).toDouble(), diagnostics.remove("networkGapMeters") as Double, 0.01)
        // rejection is an empty string when the last fix passed, and networkAccuracy is the
        // network fix's 8.
        assertEquals("""{"type":"diagnostics","platform":"Android","source":"gps","permission":"precise","gpsEnabled":true,"satellites":2,"usedSatellites":1,"networkAccuracy":8,"rejection":"","appVersion":"1.3.0"}""", diagnostics.toString())
        looper.idleFor(Duration.ofSeconds(61))
        bridge.diagnostics()
        // Sixty-one seconds later the gap to the network fix is reported as null.
        assertTrue(received("diagnostics").single().isNull("networkGapMeters"))
    }

    @Test
    fun pauseStopsResumeRestartsAndDestroyEndsTheWatches() {
        launch(ACCESS_FINE_LOCATION)
        bridge.start(1)
        controller.pause()
        assertEquals(0, listening())
        controller.resume()
        // Pausing removes the GPS listener, and resuming restores it for the still-active id 1.
        assertEquals(1, listening())
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofSeconds(60))
        // After destroy, a minute of idling sends no error, so the watch ended instead of timing
        // out.
        assertEquals(0, received("location-error").size)
    }
}
