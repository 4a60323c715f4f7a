package eu.lanlevik.waiter

import android.app.Application

/**
 * Application-подкласс: при старте процесса устанавливает доверенные
 * корневые сертификаты ([TrustedRoots]) и инициализирует [Core].
 */
class WaiterApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Trusted roots go in before Core.init starts.
        TrustedRoots.install(this)
        Core.init(this)
    }
}
