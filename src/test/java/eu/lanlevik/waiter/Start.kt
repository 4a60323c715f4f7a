package eu.lanlevik.waiter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the server stand-in on 127.0.0.1 and the app under Robolectric, its host,
 * opened as the launcher opens it. It runs for -Dstart.seconds, then writes a PNG of each window
 * the app shows into target/ and prints the app's log. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Kiosk.TABLET)
class Start {
    @Test
    fun run() {
        val kiosk = Kiosk(StandIn.start())
        try {
            println("Стенд сервера: ${kiosk.server.base} (данные ${kiosk.server.dir})")
            kiosk.start()
            Kiosk.runFor(1000L * (System.getProperty("start.seconds") ?: "30").toLong())
            kiosk.windows().forEachIndexed { i, view ->
                val file = File("target/start-window-$i.png")
                Kiosk.png(view, file)
                println("Окно $i: ${view.width}x${view.height} → $file")
            }
            println("--- журнал приложения ---")
            Core.log.lines().forEach(::println)
        } finally {
            kiosk.stop()
        }
    }
}
