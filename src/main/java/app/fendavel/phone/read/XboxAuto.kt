/*
 * Chooses the Xbox AUTO capture height from device capability. The pure overload holds the
 * decision so it can be called with any inputs. The Context overload only gathers the SDK level,
 * media performance class and total RAM, then delegates.
 */
package app.fendavel.phone.read

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** xbox_resolution AUTO policy: 1080p when the media performance class is ≥31, or on SDK ≥31
 * with ≥5GB total RAM; else 720p. The pure ladder takes its inputs directly; the one
 * Context/Build read lives in [height]. */
object XboxAuto {
    const val LOW = 720
    const val HIGH = 1080
    /**
     * Both the performance class and the SDK level are compared against this same threshold.
     */
    const val PERFORMANCE_CLASS = 31 // Build.VERSION_CODES.S
    const val ENOUGH_RAM_BYTES = 5L * 1024 * 1024 * 1024 // 5GB

    /** The pure ladder: perf class ≥31, or SDK ≥31 with RAM ≥5GB → HIGH; else LOW. */
    fun height(
        sdk: Int,
        performanceClass: Int,
        totalRamBytes: Long,
    ): Int = if (performanceClass >= PERFORMANCE_CLASS || (sdk >= PERFORMANCE_CLASS && totalRamBytes >= ENOUGH_RAM_BYTES)) HIGH else LOW

    /** The one platform read: reduce the Context to the pure ladder's three inputs. */
    fun height(ctx: Context): Int {
        // Before S the performance class is read as 0, and the RAM path also needs SDK ≥31, so
        // older devices always get LOW.
        val mapc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0
        val mem = ActivityManager.MemoryInfo()
        var ram = 0L
        // If the service lookup or the memory read throws, ram stays 0, and only the performance
        // class can then yield HIGH.
        runCatching {
            (ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
            ram = mem.totalMem
        }
        return height(Build.VERSION.SDK_INT, mapc, ram)
    }
}
