package eu.lanlevik.waiter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import eu.lanlevik.waiter.databinding.ActivityKioskBinding

/**
 * Стартовый экран: проверяет лабораторное приложение, микрофон и право рисовать
 * поверх окон, затем запускает [WaiterOverlayService] и закрывается.
 */
class KioskActivity : Activity() {

    private lateinit var b: ActivityKioskBinding
    /** Оператор решил запускать, несмотря на лабораторное приложение. */
    private var labAccepted = false
    /** Оператор решил обойтись без микрофона. */
    private var micSkipped = false
    /** Системный запрос микрофона сейчас на экране. */
    private var askedNow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityKioskBinding.inflate(layoutInflater)
        setContentView(b.root)
    }

    override fun onResume() {
        super.onResume()
        next()
    }

    /** Следующая проверка; всё в порядке — запускаем службу. */
    private fun next() {
        val conflict = if (labAccepted) null else LabCheck.conflict(this)
        if (conflict != null) {
            val running = conflict.state == LabCheck.State.RUNNING
            val lab = conflict.app == LabCheck.App.LAB
            ask(getString(when {
                lab -> if (running) R.string.lab_running else R.string.lab_installed
                else -> if (running) R.string.monolith_running else R.string.monolith_installed
            }), getString(if (lab) R.string.btn_open_lab else R.string.btn_open_monolith), {
                LabCheck.open(this, conflict.app); finish()
            }, getString(R.string.btn_start_anyway)) { labAccepted = true; next() }
            return
        }
        if (!micSkipped) {
            val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            when (MicAsk.next(granted, askedNow, Core.prefs.micRefused,
                shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
                MicAsk.Do.ASK -> {
                    ask(getString(R.string.kiosk_need_mic), getString(R.string.btn_grant), {
                        askedNow = true
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC_REQUEST)
                    }, getString(R.string.btn_start_anyway)) { micSkipped = true; next() }
                    return
                }
                MicAsk.Do.SETTINGS -> {
                    ask(getString(R.string.kiosk_need_mic_settings), getString(R.string.btn_grant), {
                        if (!open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))))
                            b.message.text = getString(R.string.kiosk_mic_settings_missing)
                    }, getString(R.string.btn_start_anyway)) { micSkipped = true; next() }
                    return
                }
                MicAsk.Do.NOTHING -> if (askedNow) return
            }
        }
        if (!Settings.canDrawOverlays(this)) {
            ask(getString(R.string.kiosk_need_overlay), getString(R.string.btn_grant), {
                if (!open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))))
                    b.message.text = getString(R.string.kiosk_settings_missing)
            }, getString(R.string.close)) { finish() }
            return
        }
        WaiterOverlayService.openByHand(this, "запуск")
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != MIC_REQUEST) return
        askedNow = false
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        Core.prefs.micRefused = !granted
        Core.log(if (granted) "Микрофон разрешён" else "В микрофоне отказано")
        next()
    }

    /** Сообщение и две кнопки. */
    private fun ask(text: String, primary: String, onPrimary: () -> Unit, secondary: String, onSecondary: () -> Unit) {
        b.message.text = text
        b.btnPrimary.text = primary
        b.btnPrimary.setOnClickListener { onPrimary() }
        b.btnSecondary.text = secondary
        b.btnSecondary.visibility = View.VISIBLE
        b.btnSecondary.setOnClickListener { onSecondary() }
    }

    /** Открыть экран настроек; false — такого экрана на устройстве нет. */
    private fun open(intent: Intent): Boolean = runCatching { startActivity(intent) }.isSuccess

    companion object {
        private const val MIC_REQUEST = 1
    }
}
