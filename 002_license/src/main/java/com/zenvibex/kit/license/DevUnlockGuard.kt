/*
 * Decides once per process whether the development unlock switch is on. It first checks where this
 * class was loaded from, then the system property, then the environment variable. Both values are
 * lazy, so later changes to the property or environment have no effect in a running process.
 */
package com.zenvibex.kit.license

/**
 * 开发期解锁开关的发布保护。
 *
 * 运行的是发布构建(分发 jar)时开关**永远关闭**；在 build 目录下或直接从
 * classpath 目录运行时默认打开，可用系统属性 [PROP_KEY] 或环境变量 [ENV_KEY]
 * 设为 false/0 关掉。
 *
 * 判定：看本类自身的加载位置。
 */
object DevUnlockGuard {
    const val PROP_KEY = "kbx.dev.unlock"
    const val ENV_KEY = "KBX_DEV_UNLOCK"

    /**
     * 当前是否为发布构建(分发 jar)。
     *
     * 取加载位置时的任何失败一律按"非发布构建"收口，绝不向外抛。
     */
    private val isReleaseRuntime: Boolean by lazy {
        val path = runCatching {
            // The code source or its location can be null for some class loaders. Any null link or
            // thrown exception gives a null path, which counts as not a release build.
            DevUnlockGuard::class.java.protectionDomain?.codeSource?.location?.path
        }.getOrNull()
        isReleaseLocation(path)
    }

    /**
     * 纯逻辑：被加载到以 .jar 结尾且**不在任何 /build/ 目录下**的位置视为发布
     * 构建。
     */
    internal fun isReleaseLocation(locationPath: String?): Boolean {
        return when {
            locationPath == null || locationPath.isBlank() -> false
            else -> {
                // Backslashes are normalised so Windows paths can match "/build/". For example,
                // C:\proj\build\libs\app.jar is not a release build, while /opt/app/lib/app.jar
                // is.
                val path = locationPath.replace('\\', '/')
                path.endsWith(".jar", ignoreCase = true) && !path.contains("/build/")
            }
        }
    }

    /** 解锁开关是否可用：发布构建恒 false；非发布构建默认 true，可被环境关掉。 */
    val isEnabled: Boolean by lazy {
        val enabled = when {
            isReleaseRuntime -> false
            else -> {
                // The system property wins, and the environment variable is read only when the
                // property is absent.
                val raw = System.getProperty(PROP_KEY) ?: System.getenv(ENV_KEY)
                when {
                    raw == null -> true
                    // Only "false" or "0" turn the switch off. Any other value, including "no" or
                    // an empty string, leaves it on.
                    raw.trim().equals("false", ignoreCase = true) || raw.trim() == "0" -> false
                    else -> true
                }
            }
        }
        // This prints once, on the first read of isEnabled.
        println("[DevUnlock] isReleaseRuntime=$isReleaseRuntime enabled=$enabled")
        enabled
    }
}
