/*
 * Tells a Debug build from a Release build at run time by reading the installed app's flags, not a
 * compile-time constant.
 */
package environment

import android.content.pm.ApplicationInfo
import com.quatador.mobile.client.android.abu.bus.BaseApplication

enum class BuildType { Debug, Release }

/** What kind of build runs: a debuggable app is a Debug build, any other a Release build. */
class AppEnvironment {
    companion object {
        fun getBuildType(): BuildType {
            val flags = BaseApplication.instance.applicationInfo.flags
            // Only the debuggable bit decides: flags with FLAG_DEBUGGABLE set give Debug, whatever
            // other bits are also set.
            return if (flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) BuildType.Debug else BuildType.Release
        }
    }
}
