/*
 * Screens a location fix through ordered checks (mock, provider, region, age, then accuracy) and
 * returns the message of the first check that fails, or null when the fix is usable.
 */
package com.belrenor.saferoad.android

internal object FixPolicy {
    fun rejection(
        provider: String?,
        mock: Boolean,
        accuracy: Double,
        ageMs: Long,
        lat: Double,
        lon: Double,
    ): String? {
        if (mock) return "모의 위치가 감지되어 주행에 사용하지 않습니다. 개발자 옵션의 모의 위치 앱을 해제해 주세요."
        if (provider != "gps") return "네트워크 위치만 수신됐습니다. 위성 GPS를 기다립니다."
        // Accept only finite coordinates inside the South Korea bounding box
        if (!(lat.isFinite() && lon.isFinite() && lat in 33.0..39.5 && lon in 124.0..132.0)) {
            return "대한민국 내 위성 GPS 위치를 확인해 주세요."
        }
        if (ageMs < 0 || ageMs > 5000L) return "오래된 GPS 위치입니다. 새 위성 측정을 기다립니다."
        // Accuracy must be finite and within (0, 40]; 40.0 passes, while 0 or 40.1 is rejected.
        if (!accuracy.isFinite() || accuracy <= 0 || accuracy > 40.0) {
            return "GPS 오차가 큽니다. 하늘이 보이는 곳에서 새 측정을 기다려 주세요."
        }
        return null
    }
}
