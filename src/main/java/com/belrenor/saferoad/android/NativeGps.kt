/*
 * Serves GPS fix requests, each keyed by an integer id, from Android's LocationManager and reports
 * every result and status change as a JSON object through emit. start records a request, posts a
 * 60-second deadline for it, and either asks for fine permission or calls connect. connect
 * registers the GPS, GNSS-status and optional network listeners once for all open requests. Each
 * GPS fix passes through FixPolicy, and an accepted fix goes to every request that started before
 * it. Sensors run only while a request is open, the activity is in the foreground and precise
 * permission is held.
 */
package com.belrenor.saferoad.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class NativeGps(private val activity: Activity, private val emit: (JSONObject) -> Unit) {
    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    // Request id -> elapsed-realtime nanos when the request started; only fixes taken after it are delivered.
    private val clients = mutableMapOf<Int, Long>()
    /**
     * Request id -> timeout Runnable posted on the main-looper handler; it is removed on the first
     * delivered fix, on stop, or when start is called again for the same id.
     */
    private val deadlines = mutableMapOf<Int, Runnable>()
    /**
     * Set while listeners are registered; it stops connect from registering twice and lets
     * stopSensors skip unregistering when nothing is registered.
     */
    private var running = false
    private var foreground = true
    private var gps: Location? = null
    private var network: Location? = null
    private var seen = 0
    private var used = 0
    /**
     * Latest FixPolicy rejection reason, reset to empty when the newest GPS fix is accepted.
     */
    private var rejection = ""

    val precise: Boolean get() = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private val satelliteStatus = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            seen = status.satelliteCount
            // Counts the satellite indices whose usedInFix is true, e.g. 12 visible with 7 in the
            // fix gives used = 7.
            used = (0 until seen).count(status::usedInFix)
            diagnostics()
        }
    }
    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = handle(location)
        override fun onProviderDisabled(provider: String) {
            stopSensors()
            // A disabled GPS provider ends every open request with code 2.
            rejectAll(2, "기기의 위치 서비스가 꺼졌습니다. 위치 설정을 켠 뒤 다시 측정해 주세요.")
        }
    }
    private val networkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            network = location
            diagnostics()
        }
    }

    fun diagnostics() {
        // The network fix is only used as a reference while it is at most 60 seconds old.
        val reference = network?.takeIf { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000 in 0..60_000 }
        // Straight-line metres between the latest GPS fix, accepted or rejected, and the fresh
        // network fix; null when either is absent.
        val distance = if (reference == null || gps == null) null else gps!!.distanceTo(reference).toDouble()
        emit(JSONObject().put("type", "diagnostics").put("platform", "Android").put("source", "gps")
            .put("permission", if (precise) "precise" else if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) "approximate" else "denied")
            .put("gpsEnabled", manager.isProviderEnabled(LocationManager.GPS_PROVIDER)).put("satellites", seen).put("usedSatellites", used)
            .put("networkAccuracy", reference?.accuracy ?: JSONObject.NULL).put("networkGapMeters", distance ?: JSONObject.NULL)
            .put("rejection", rejection).put("appVersion", BuildConfig.VERSION_NAME))
    }

    fun start(id: Int) {
        // Repeating start with the same id resets its start time, so fixes taken before the repeat
        // are not delivered to it.
        clients[id] = SystemClock.elapsedRealtimeNanos()
        deadlines.remove(id)?.let(handler::removeCallbacks)
        // The timeout does anything only if the request is still open; it emits code 3 and then
        // closes the request.
        val timeout = Runnable { if (clients.containsKey(id)) { error(id, 3, "위성 GPS를 받지 못했습니다. 정확한 위치 권한과 위치 설정을 확인하고 실외에서 다시 측정해 주세요."); stop(id) } }
        deadlines[id] = timeout
        handler.postDelayed(timeout, 60_000)
        if (!precise) {
            // The answer arrives later; permissionResult checks precise again and either rejects
            // all requests with code 1 or connects.
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 40)
            diagnostics()
        } else connect()
    }

    fun permissionResult() {
        if (!precise) rejectAll(1, "정확한 위치 권한이 필요합니다. 앱 권한에서 ‘정확한 위치 사용’을 켜 주세요. 대략적인 위치로는 주행을 시작하지 않습니다.")
        else connect()
        diagnostics()
    }

    private fun connect() {
        // Any unmet condition returns without registering; a later start, resume or
        // permissionResult tries again.
        if (running || !foreground || clients.isEmpty() || !precise) return
        if (!manager.allProviders.contains(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            rejectAll(2, "위성 GPS를 사용할 수 없습니다. 기기의 위치 서비스를 켜 주세요.")
            diagnostics()
            return
        }
        try {
            // running is set before registering so that stopSensors in the catch block removes
            // whatever did register.
            running = true
            manager.registerGnssStatusCallback(satelliteStatus, handler)
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 0f, gpsListener, Looper.getMainLooper())
            // Network fixes only feed the diagnostics reference; they are never delivered as
            // positions.
            if (manager.allProviders.contains(LocationManager.NETWORK_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_000, 0f, networkListener, Looper.getMainLooper())
            diagnostics()
        } catch (_: SecurityException) {
            stopSensors()
            rejectAll(1, "위치 권한이 변경되었습니다. 앱 권한을 확인해 주세요.")
        }
    }

    private fun handle(location: Location) {
        // Age in milliseconds, e.g. a 2_500_000_000 ns gap gives 2500.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        @Suppress("DEPRECATION")
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
        val reason = FixPolicy.rejection(location.provider, mock, location.accuracy.toDouble(), age, location.latitude, location.longitude)
        // The fix is stored and diagnostics emitted even when rejected, so they show the newest
        // raw fix and its reason.
        rejection = reason.orEmpty()
        gps = location
        diagnostics()
        if (reason != null) return
        val coordinates = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble()).put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
            .put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
        val payload = JSONObject().put("timestamp", System.currentTimeMillis() - age).put("source", "gps").put("mock", false).put("coords", coordinates)
        // Iterates a copy; a served request stays open and keeps receiving later fixes until stop
        // is called.
        clients.toMap().forEach { (id, after) ->
            if (location.elapsedRealtimeNanos >= after) {
                deadlines.remove(id)?.let(handler::removeCallbacks)
                emit(JSONObject().put("type", "position").put("id", id).put("position", payload))
            }
        }
    }

    private fun error(id: Int, code: Int, message: String) =
        emit(JSONObject().put("type", "location-error").put("id", id).put("code", code).put("message", message))

    /**
     * Keys are copied first because stop removes entries during the loop; stopping the last
     * request releases the sensors.
     */
    private fun rejectAll(code: Int, message: String) = clients.keys.toList().forEach { id -> error(id, code, message); stop(id) }

    fun stop(id: Int) {
        clients.remove(id)
        deadlines.remove(id)?.let(handler::removeCallbacks)
        if (clients.isEmpty()) stopSensors()
    }

    /**
     * Requests and their deadlines are kept, so a deadline can still fire while in the background.
     */
    fun pause() { foreground = false; stopSensors() }
    /**
     * connect itself returns early if no requests remain.
     */
    fun resume() { foreground = true; if (precise) connect() }

    private fun stopSensors() {
        if (running) {
            manager.removeUpdates(gpsListener)
            manager.removeUpdates(networkListener)
            manager.unregisterGnssStatusCallback(satelliteStatus)
        }
        running = false
    }

    /**
     * stopSensors runs after the loop because stop only releases sensors when it closes the last
     * request, and with no requests the loop never calls stop.
     */
    fun destroy() { clients.keys.toList().forEach(::stop); stopSensors() }
}
