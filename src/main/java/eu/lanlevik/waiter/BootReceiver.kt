package eu.lanlevik.waiter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Автозапуск: после загрузки устройства, если он включён, открывает стартовый экран — тот
 * проверяет, что нужно, и запускает [WaiterOverlayService].
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Core.init(context)
        if (!Core.prefs.autostart) return
        Core.log("Автозапуск после загрузки")
        context.startActivity(Intent(context, KioskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
