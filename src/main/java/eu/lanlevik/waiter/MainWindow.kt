/*
 * Runs the waiter window: a guest panel with a stop button, and an operator overlay holding a PIN
 * screen, a menu, settings and a confirmation dialog. showPanel keeps exactly one of those four
 * visible, and closeOperator hides the whole overlay. Anything that touches Android or the robot
 * goes through Host. Status text is read from Core (restaurants, heartbeat, prefs, log) and
 * AppUpdater. One main-looper Handler runs the delayed tasks: hiding the toast, redrawing the PIN
 * dots, and closing the overlay after OPERATOR_IDLE_MS without activity. The owner must call
 * release so these tasks and the updater listener are dropped.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import eu.lanlevik.waiter.databinding.WindowMainBinding

/**
 * Главное окно официанта: гостевая панель и операторские панели за шестерёнкой и PIN.
 */
class MainWindow(private val ctx: Context, private val host: Host) {

    /** Мост к Activity — берёт на себя то, что трогает Android. */
    interface Host {
        /**
         * Null means there is no controller. refreshStatus skips the robot offline check in that
         * case, robotLine reports the robot as unknown, and the menu's stop-trip button is
         * disabled.
         */
        val waiter: WaiterController?
        /** Строка состояния секции «Экран». */
        fun screenLine(): String
        /** Разрешить или запретить окну фокус для ввода с клавиатуры. */
        fun setFocusable(focusable: Boolean)
        /** Настройки сохранены; [serverChanged] — сменились адрес сервера или код. */
        fun settingsSaved(serverChanged: Boolean)
        /** Проба звука; возвращает строку результата для окна. */
        fun testSound(percent: Int): String
        /** Строка о текущем микрофоне. */
        fun micLine(): String
        /** Проба микрофона; результат придёт в [onResult]. */
        fun testMic(mic: String, onResult: (String) -> Unit)
        /** Синхронизировать сейчас. */
        fun syncNow()
        /** Остановить робота. */
        fun stopRobot()
        /** Отправить робота на зарядку через Dinerbot. */
        fun chargeViaDinerbot()
        /** Заглянуть в Dinerbot. */
        fun peekDinerbot()
        /** Открыть карты; false — не получилось, остаёмся в меню. */
        fun openMaps(): Boolean
        /** Скачать и поставить обновление. */
        fun updateApp()
        /** Завершить приложение. */
        fun quit()
        /** Операторская панель закрылась. */
        fun operatorClosed()
    }

    /**
     * Null means nothing is registered. openMenu registers the listener once and sets this field.
     * closeOperator and release unregister it and clear it, so reopening the menu never adds a
     * second listener.
     */
    private var updateListener: AppUpdater.Listener? = null

    /**
     * Inflated without a parent; the host attaches root wherever it needs it.
     */
    val b: WindowMainBinding = WindowMainBinding.inflate(LayoutInflater.from(ctx))
    val root: View get() = b.root

    /**
     * Every delayed task in this class is posted here, so removeCallbacksAndMessages(null) in
     * release cancels all of them at once.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The same instance checks every PIN entry, so whatever it counts between attempts lasts as
     * long as this window does.
     */
    private val pinGate = PinGate()
    /**
     * Digits typed so far, as characters, never longer than PinGate.LENGTH.
     */
    private var pinTyped = ""
    /**
     * Mirrors the visibility of btnStop; setStopShown and updatePinStop both read it.
     */
    private var stopShown = false
    /**
     * Set together by confirm and cleared together by hideConfirm; the button handlers copy them
     * before clearing.
     */
    private var confirmYes: (() -> Unit)? = null
    private var confirmBack: (() -> Unit)? = null

    // Черновик настроек: в prefs попадает только по «Сохранить».
    private var draftAnnounce = AnnounceVolume.DEFAULT_PERCENT
    /**
     * Always one of "auto", "usb" or "builtin", set by the mic buttons; openSettings loads it from
     * prefs.mic.
     */
    private var draftMic = "auto"
    private var draftAutostart = true
    /** Результат пробы микрофона. null — не пробовали. */
    private var micResult: String? = null

    /**
     * Kept as a single instance so toast can cancel the pending hide before it posts a new one.
     */
    private val hideToast = Runnable { b.toast.visibility = View.GONE }
    /**
     * A single instance so onUserActivity and closeOperator can cancel and re-post the same timer.
     */
    private val operatorIdle = Runnable { closeOperator() }

    /**
     * Passes the controller only to the guest panel; the operator screens read Host.waiter
     * instead.
     */
    fun bind(waiter: WaiterController) {
        b.guest.bind(waiter)
    }

    /**
     * Wires every button once. refreshStatus at the end colours the dot and fills the PIN status
     * line before any sync update arrives.
     */
    init {
        b.btnGear.setOnClickListener { openPin() }

        // The guest panel holds the stop button, and setStopShown tells it through stopChanged
        // when the button's visibility changes.
        b.guest.stopButton = b.btnStop
        b.btnStop.setOnClickListener { host.stopRobot() }

        // Stop is also reachable from the PIN screen, so the robot can be halted without knowing
        // the PIN.
        b.btnStopPin.setOnClickListener { host.stopRobot() }

        // Тап по панели операторской поглощаем, чтоб не «проваливался» в гостевой экран.
        b.operator.setOnClickListener { }

        wirePin(); wireMenu(); wireSettings()
        // The callback is copied before hideConfirm nulls both fields. A callback that opens a new
        // dialog through confirm therefore keeps its own callbacks and panel instead of having
        // them cleared afterwards.
        b.confirm.btnNo.setOnClickListener { val v = confirmBack; hideConfirm(); v?.invoke() }
        b.confirm.btnYes.setOnClickListener { val v = confirmYes; hideConfirm(); v?.invoke() }
        refreshStatus()
    }

    /** Отпустить таймеры, слушателя обновлений и гостевую панель. */
    fun release() {
        // Drops the pending toast hide, the idle close and the delayed PIN dot redraw.
        main.removeCallbacksAndMessages(null)
        updateListener?.let { AppUpdater.removeListener(it) }; updateListener = null
        b.guest.release()
    }

    // --- стоп и статус ---------------------------------------------------------------------------
    fun setStopShown(shown: Boolean) {
        // Unchanged state returns early, so the guest panel is not notified for nothing.
        if (stopShown == shown) return
        stopShown = shown
        b.btnStop.visibility = if (shown) View.VISIBLE else View.GONE
        b.guest.stopChanged()
        updatePinStop()
    }

    /** «Стоп» на экране PIN виден, пока показан основной «Стоп» и открыт ввод PIN. */
    private fun updatePinStop() {
        // For example, with Stop shown and the operator menu open, the PIN screen is hidden, so
        // the second Stop stays GONE. The visibility is written only when it actually changes.
        val shown = if (stopShown && isOperatorOpen() && b.pin.root.visibility == View.VISIBLE)
            View.VISIBLE else View.GONE
        if (b.btnStopPin.visibility != shown) b.btnStopPin.visibility = shown
    }

    /** «Ресторан · статус» и цветная точка состояния. */
    fun refreshStatus() {
        val r = Core.restaurants.status
        val cached = Core.restaurants.current
        val name = cached?.restaurant?.name
        // A null online flag counts as unknown, not offline: both the sync status and the
        // heartbeat must report false. Alternatively, a controller that has a robot but is not
        // online also counts as offline.
        val offline = (r.online == false && Core.heartbeat.online == false) ||
            host.waiter?.let { it.robot != null && !it.online } == true
        // The first matching branch wins: downloading, then offline, then error, then no
        // restaurant, then ok. A download therefore shows amber even while offline.
        val (color, text) = when {
            r.state == RestaurantSync.State.DOWNLOADING -> {
                // Integer percent with a zero-total guard. For example, 5 000 000 of 20 000 000
                // bytes gives 25, and 999 of 1000 gives 99 because the division truncates.
                val pct = if (r.totalBytes > 0) (r.doneBytes * 100 / r.totalBytes).toInt() else 0
                R.color.warn_amber to listOfNotNull(name, ctx.getString(R.string.status_downloading, pct)).joinToString(" · ")
            }
            offline -> R.color.error_red to listOfNotNull(name, ctx.getString(R.string.status_offline)).joinToString(" · ")
            r.state == RestaurantSync.State.ERROR ->
                R.color.error_red to listOfNotNull(name, ctx.getString(R.string.status_error)).joinToString(" · ")
            name == null -> R.color.text_muted to ctx.getString(R.string.status_none)
            else -> R.color.ok_green to name
        }
        (b.statusDot.background.mutate() as? GradientDrawable)
            ?.setColor(ctx.getColor(color))
        // The status text appears on the PIN screen; the menu gets its own detailed lines from
        // refreshMenu.
        b.pin.pinStatus.text = text
        if (b.menu.root.visibility == View.VISIBLE) refreshMenu()
    }

    /**
     * Each call restarts the TOAST_MS timer, so the newest text stays up for the full time.
     */
    fun toast(text: CharSequence) {
        b.toast.text = text
        b.toast.visibility = View.VISIBLE
        // Raised above the operator overlay, which showPanel also brings to the front.
        b.toast.bringToFront()
        main.removeCallbacks(hideToast)
        main.postDelayed(hideToast, TOAST_MS)
    }

    // --- без касаний операторская панель закрывается через OPERATOR_IDLE_MS ----------------------

    fun isOperatorOpen() = b.operator.visibility == View.VISIBLE

    /** PIN уже введён: операторская панель открыта, но экран PIN скрыт. */
    fun isOperatorAuthenticated() = isOperatorOpen() && b.pin.root.visibility != View.VISIBLE

    /**
     * Does nothing while the overlay is closed. Each call pushes the automatic close a full
     * OPERATOR_IDLE_MS into the future.
     */
    fun onUserActivity() {
        if (!isOperatorOpen()) return
        main.removeCallbacks(operatorIdle)
        main.postDelayed(operatorIdle, OPERATOR_IDLE_MS)
    }

    // --- PIN ---------------------------------------------------------------------------------

    fun openPin() {
        // Every entry starts with no digits and no message from a previous attempt.
        pinTyped = ""; b.pin.pinMessage.text = ""; updatePinDots()
        showPanel(b.pin.root)
    }

    private fun wirePin() {
        // The array index equals the digit on the key, so i is what gets appended.
        val digits = arrayOf(b.pin.k0, b.pin.k1, b.pin.k2, b.pin.k3, b.pin.k4,
            b.pin.k5, b.pin.k6, b.pin.k7, b.pin.k8, b.pin.k9)
        digits.forEachIndexed { i, button ->
            button.setOnClickListener {
                // Taps after the PIN is full are ignored until checkPin clears it.
                if (pinTyped.length >= PinGate.LENGTH) return@setOnClickListener
                pinTyped += i
                updatePinDots()
                // The check runs automatically on the last digit; there is no confirm key.
                if (pinTyped.length == PinGate.LENGTH) checkPin()
            }
        }
        // Calling dropLast on an empty string leaves it empty, so Back on no digits is harmless.
        b.pin.kBack.setOnClickListener { pinTyped = pinTyped.dropLast(1); updatePinDots() }
        b.pin.kCancel.setOnClickListener { closeOperator() }
    }

    private fun updatePinDots() {
        b.pin.pinDots.text = "●".repeat(pinTyped.length) + "○".repeat(PinGate.LENGTH - pinTyped.length)
    }

    private fun checkPin() {
        // The elapsedRealtime clock is not moved by wall-clock changes. The lockout seconds are
        // rounded up: 1500 ms remaining shows 2, and 1 ms shows 1.
        when (val r = pinGate.check(pinTyped, Core.prefs.pin, SystemClock.elapsedRealtime())) {
            PinGate.Result.Ok -> openMenu()
            is PinGate.Result.Wrong -> b.pin.pinMessage.text = ctx.getString(R.string.pin_wrong, r.attemptsLeft)
            is PinGate.Result.Locked -> b.pin.pinMessage.text =
                ctx.getString(R.string.pin_locked, ((r.remainingMs + 999) / 1000).toInt())
        }
        // Cleared after every result, including Ok. The dots are redrawn only after 250 ms, so the
        // last dot is visible briefly.
        pinTyped = ""
        // точки гаснут с задержкой, чтобы последняя цифра успела показаться
        main.postDelayed({ updatePinDots() }, 250)
    }

    // --- меню ---------------------------------------------------------------------------------

    private fun wireMenu() {
        b.menu.btnClose.setOnClickListener { closeOperator() }
        b.menu.btnStopTrip.setOnClickListener { host.stopRobot() }
        // Charging needs confirmation. Back returns to the menu, while Yes calls the host and
        // leaves the panel choice to it.
        b.menu.btnCharge.setOnClickListener {
            confirm(ctx.getString(R.string.charge_confirm), ctx.getString(R.string.btn_charge_yes),
                back = { openMenu() },
                yes = { host.chargeViaDinerbot() })
        }
        // Only requests a sync; the toast confirms the request, not the result.
        b.menu.btnSync.setOnClickListener {
            host.syncNow()
            toast(ctx.getString(R.string.sync_requested))
        }
        b.menu.btnUpdate.setOnClickListener { host.updateApp() }
        b.menu.btnPeek.setOnClickListener { host.peekDinerbot() }
        // Yes returns to the menu only when the host reports that the maps could not be opened.
        b.menu.btnMaps.setOnClickListener {
            confirm(ctx.getString(R.string.maps_confirm), ctx.getString(R.string.btn_maps_yes),
                back = { openMenu() },
                // карты не открылись — возвращаемся в меню
                yes = { if (!host.openMaps()) openMenu() })
        }
        b.menu.btnSettings.setOnClickListener { openSettings() }
        b.menu.btnQuit.setOnClickListener {
            // The stored autostart setting decides which quit warning is shown.
            val text = if (Core.prefs.autostart) ctx.getString(R.string.quit_confirm, 15)
                       else ctx.getString(R.string.quit_confirm_no_autostart)
            confirm(text, ctx.getString(R.string.btn_quit_yes),
                back = { openMenu() }, yes = { host.quit() })
        }
    }

    /**
     * The menu is filled before it is shown. An update check runs on every entry, and the listener
     * then refreshes the menu only while it is visible.
     */
    fun openMenu() {
        refreshMenu()
        showPanel(b.menu.root)
        if (updateListener == null) {
            val l = AppUpdater.Listener { _, _, _ ->
                if (b.menu.root.visibility == View.VISIBLE) refreshMenu()
            }
            updateListener = l
            AppUpdater.addListener(l)
        }
        // при входе в меню сразу проверяем обновление
        Core.heartbeat.checkUpdateNow()
    }

    fun refreshMenu() {
        val menu = b.menu
        val controller = host.waiter
        menu.robotStatus.text = robotLine(controller)
        // Stop-trip is disabled when there is no controller to stop.
        menu.btnStopTrip.isEnabled = controller != null
        menu.syncStatus.text = syncLine()
        val pending = Core.updateInfo
        // пока идёт обновление или после него — показываем последний текст установщика
        menu.appStatus.text = if (AppUpdater.running || AppUpdater.lastText.isNotEmpty()) {
            ctx.getString(R.string.app_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) +
                "\n" + AppUpdater.lastText
        } else if (pending != null) {
            ctx.getString(R.string.app_line_update, BuildConfig.VERSION_NAME, pending.versionName)
        } else {
            ctx.getString(R.string.app_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        }
        // The update button appears only when update info is pending, and it is disabled while the
        // updater is running.
        menu.btnUpdate.visibility = if (pending != null) View.VISIBLE else View.GONE
        menu.btnUpdate.isEnabled = !AppUpdater.running
        if (pending != null) menu.btnUpdate.text = ctx.getString(R.string.btn_update, pending.versionName)
        menu.screenStatus.text = host.screenLine()

        // No conflict hides the warning. Otherwise the app and whether it is running pick one of
        // four messages.
        val conflict = LabCheck.conflict(ctx)
        menu.labWarning.visibility = if (conflict != null) View.VISIBLE else View.GONE
        if (conflict != null) {
            val running = conflict.state == LabCheck.State.RUNNING
            menu.labWarning.text = ctx.getString(when (conflict.app) {
                LabCheck.App.MONOLITH -> if (running) R.string.monolith_running else R.string.monolith_installed
                LabCheck.App.LAB -> if (running) R.string.lab_running else R.string.lab_installed
            })
        }
    }

    /** Строка состояния робота для меню оператора. */
    private fun robotLine(controller: WaiterController?): String {
        // Without a controller or robot, the result is the unknown line plus offlineWhy when that
        // is not null.
        val robot = controller?.robot
        if (controller == null || robot == null) return listOfNotNull(ctx.getString(R.string.robot_unknown),
            controller?.offlineWhy).joinToString("\n")
        // Any state string not listed, including null-like or new values, shows the offline text.
        val stateRes = when (robot.state) {
            "idle" -> R.string.robot_idle
            "to_table" -> R.string.robot_to_table
            "at_table" -> R.string.robot_at_table
            "returning" -> R.string.robot_returning
            "error" -> R.string.robot_error
            else -> R.string.robot_offline
        }
        val state = ctx.getString(stateRes)
        val trip = robot.trip
        // Example: state "to_table", table 5, a deliver trip and battery 80 give one line made of
        // the table text, the deliver text and the battery text joined by " · ". The robot message
        // and a no-answer line follow on separate lines.
        val parts = mutableListOf(
            if (trip?.table != null) ctx.getString(R.string.robot_table, state, trip.table) else state)
        if (trip != null) {
            parts += ctx.getString(if (trip.kind == "deliver") R.string.trip_deliver else R.string.trip_take_order)
        }
        robot.battery?.let { parts += ctx.getString(R.string.robot_battery, it) }
        if (robot.mode == "mock") parts += ctx.getString(R.string.robot_mock)
        val lines = mutableListOf(parts.joinToString(" · "))
        if (robot.message.isNotEmpty()) lines += robot.message
        // When offlineWhy is null, "?" stands in the no-answer line.
        if (!controller.online) lines += ctx.getString(R.string.robot_no_answer, controller.offlineWhy ?: "?")
        return lines.joinToString("\n")
    }

    /**
     * Builds up to three lines: the cached restaurant summary or none, the sync state, and an
     * offline line.
     */
    private fun syncLine(): String {
        val r = Core.restaurants.status
        val c = Core.restaurants.current
        val lines = mutableListOf<String>()
        if (c != null) {
            val x = c.restaurant
            lines += ctx.getString(R.string.sync_line_ok, x.name, x.dishes.size, x.tables.size,
                x.languages.joinToString(", "))
        } else lines += ctx.getString(R.string.sync_line_none)
        when (r.state) {
            RestaurantSync.State.DOWNLOADING -> {
                val pct = if (r.totalBytes > 0) (r.doneBytes * 100 / r.totalBytes).toInt() else 0
                lines += ctx.getString(R.string.sync_line_downloading,
                    HttpFetch.mb(r.doneBytes), HttpFetch.mb(r.totalBytes), pct)
            }
            RestaurantSync.State.ERROR -> lines += ctx.getString(R.string.sync_line_error, r.error ?: "?")
            // The NONE state may still carry an error, which is shown as raw text.
            RestaurantSync.State.NONE -> r.error?.let { lines += it }
            else -> {}
        }
        // Same offline rule as refreshStatus, except that it is skipped during ERROR so no second
        // failure line is added.
        if (r.online == false && Core.heartbeat.online == false && r.state != RestaurantSync.State.ERROR)
            lines += ctx.getString(R.string.sync_line_offline)
        return lines.joinToString("\n")
    }

    // --- настройки ----------------------------------------------------------------------------

    private fun wireSettings() {
        b.settings.btnSettingsBack.setOnClickListener { openMenu() }
        b.settings.btnSave.setOnClickListener { saveSettings() }

        // The manually typed address is saved as lanServer first, so btnLan can bring it back
        // after the cloud address replaces it.
        b.settings.btnCloud.setOnClickListener {
            // ручной адрес запоминаем как LAN-сервер, прежде чем подставить облачный
            val current = b.settings.editServer.text.toString().trim()
            if (current.isNotEmpty() && !ServerAddress.isCloud(current)) Core.prefs.lanServer = current
            b.settings.editServer.setText(ServerAddress.CLOUD_URL)
        }
        b.settings.btnLan.setOnClickListener {
            // последний LAN-адрес, иначе текущий не облачный, иначе шаблон
            val lan = Core.prefs.lanServer
                ?: Core.prefs.server.takeUnless { ServerAddress.isCloud(it) }
                ?: "192.168.0.45"
            b.settings.editServer.setText(lan)
        }

        // Отброшенные фильтром символы объясняем сообщением под полем.
        b.settings.editCode.filters = arrayOf(
            DeviceCode.filter { b.settings.settingsMessage.text =
                ctx.getString(R.string.code_dropped) },
            InputFilter.LengthFilter(128))

        // Steps only the draft value. showChoices disables Down at 0 and Up at 100.
        b.settings.announceDown.setOnClickListener {
            draftAnnounce = AnnounceVolume.step(draftAnnounce, false); showChoices()
        }
        b.settings.announceUp.setOnClickListener {
            draftAnnounce = AnnounceVolume.step(draftAnnounce, true); showChoices()
        }
        // The test plays at the draft volume, before it is saved.
        b.settings.btnSoundTest.setOnClickListener { toast(host.testSound(draftAnnounce)) }

        b.settings.micAuto.setOnClickListener { draftMic = "auto"; showChoices() }
        b.settings.micUsb.setOnClickListener { draftMic = "usb"; showChoices() }
        b.settings.micBuiltin.setOnClickListener { draftMic = "builtin"; showChoices() }
        // A recording placeholder is shown at once, and the host's result replaces it later.
        b.settings.btnMicTest.setOnClickListener {
            micResult = ctx.getString(R.string.mic_test_recording, MicTest.SECONDS)
            showChoices()
            host.testMic(draftMic) { result ->
                micResult = result
                // пока шла проба, настройки могли уже закрыть
                if (isSettingsOpen()) showChoices()
            }
        }

        b.settings.autoOn.setOnClickListener { draftAutostart = true; showChoices() }
        b.settings.autoOff.setOnClickListener { draftAutostart = false; showChoices() }
    }

    /**
     * Code and PIN fields start empty, so leaving them empty on save keeps the stored values. The
     * hint shows whether a code is already stored. Drafts are reloaded from prefs, which discards
     * any unsaved choices from the last visit, and focus is allowed so the keyboard can type.
     */
    private fun openSettings() {
        val prefs = Core.prefs
        b.settings.editServer.setText(prefs.server)
        b.settings.editCode.setText("")
        b.settings.editCode.hint = ctx.getString(
            if (prefs.deviceCode.isEmpty()) R.string.code_hint else R.string.code_hint_stored)
        b.settings.editPin.setText("")
        b.settings.settingsMessage.text = ""
        draftAnnounce = prefs.announceVolume
        draftMic = prefs.mic
        draftAutostart = prefs.autostart
        micResult = null
        showChoices()
        refreshLog()
        showPanel(b.settings.root)
        host.setFocusable(true)
    }

    /**
     * Renders the drafts only; prefs are untouched until saveSettings.
     */
    private fun showChoices() {
        b.settings.announceValue.text = ctx.getString(R.string.percent, draftAnnounce)
        b.settings.announceDown.isEnabled = draftAnnounce > 0
        b.settings.announceUp.isEnabled = draftAnnounce < 100

        b.settings.micAuto.isSelected = draftMic == "auto"
        b.settings.micUsb.isSelected = draftMic == "usb"
        b.settings.micBuiltin.isSelected = draftMic == "builtin"
        // текущий микрофон + результат последней пробы строкой ниже
        b.settings.micStatus.text = listOfNotNull(host.micLine(), micResult).joinToString("\n")

        b.settings.autoOn.isSelected = draftAutostart
        b.settings.autoOff.isSelected = !draftAutostart
    }

    fun isSettingsOpen() = isOperatorOpen() && b.settings.root.visibility == View.VISIBLE

    /** Журнал в панели настроек. */
    fun refreshLog() {
        // новые сверху
        b.settings.logText.text = Core.log.lines().asReversed().joinToString("\n")
    }

    /**
     * Validation returns early with a message and leaves prefs unchanged; nothing is written until
     * both checks pass.
     */
    private fun saveSettings() {
        val s = b.settings
        val prefs = Core.prefs
        val server = s.editServer.text.toString().trim()
        if (server.isEmpty()) { s.settingsMessage.text = ctx.getString(R.string.server_empty); return }
        val pin = s.editPin.text.toString().trim()
        if (pin.isNotEmpty() && !PinGate.valid(pin)) { s.settingsMessage.text = ctx.getString(R.string.pin_invalid); return }
        // The typed address is normalized before it is compared with the stored base.
        val serverChanged = ServerAddress.normalize(server) != prefs.serverBase
        // Пустое поле кода при переходе на другой сервер сбрасывает сохранённый код.
        val codeTyped = s.editCode.text.toString().trim()
        // Example: a code is stored, the field is left empty, and the new server has a different
        // origin. In that case the stored code becomes "".
        val codeCleared = codeTyped.isEmpty() && prefs.deviceCode.isNotEmpty() &&
            !ServerAddress.sameOrigin(server, prefs.serverBase)
        // A typed code wins, then clearing, otherwise the stored code is kept.
        val deviceCode = when {
            codeTyped.isNotEmpty() -> codeTyped
            codeCleared -> ""
            else -> prefs.deviceCode
        }
        val codeChanged = deviceCode != prefs.deviceCode

        prefs.server = server
        // Only a non-cloud address updates lanServer, which btnLan reads back.
        if (!ServerAddress.isCloud(server)) prefs.lanServer = server
        prefs.deviceCode = deviceCode
        // The PIN changes only when one was typed and passed PinGate.valid.
        if (pin.isNotEmpty()) prefs.pin = pin
        prefs.announceVolume = draftAnnounce
        prefs.mic = draftMic
        prefs.autostart = draftAutostart
        // The log records DeviceCode.logState rather than the code itself.
        Core.log("Настройки сохранены: сервер ${prefs.serverBase}, " +
                "код робота ${DeviceCode.logState()}" +
                (if (codeCleared) " (прежний сброшен: другой сервер)" else "") +
                (if (pin.isNotEmpty()) ", PIN изменён" else "") +
                ", объявления ${prefs.announceVolume} %, микрофон ${prefs.mic}, " +
                "автозапуск ${prefs.autostart}")

        // новый адрес или код — пробуем подключиться сразу
        if (serverChanged || codeChanged) {
            // A changed server or code triggers an immediate sync retry, heartbeat and update
            // check instead of waiting.
            Core.restaurants.retryNow("настройки")
            Core.heartbeat.beatNow()
            Core.heartbeat.checkUpdateNow()
        }

        // The host receives the combined flag, so a code change alone also reports true.
        host.settingsSaved(serverChanged || codeChanged)
        hideKeyboard()
        toast(ctx.getString(R.string.settings_saved) +
            (if (codeCleared) "\n" + ctx.getString(R.string.code_cleared) else ""))
        // Back in the menu, showPanel sees that settings was visible and drops the keyboard focus.
        openMenu()
    }

    // --- диалог подтверждения -----------------------------------------------------------------

    private fun confirm(text: String, yesText: String, back: () -> Unit, yes: () -> Unit) {
        b.confirm.confirmText.text = text
        b.confirm.btnYes.text = yesText
        confirmYes = yes; confirmBack = back
        showPanel(b.confirm.root)
    }

    private fun hideConfirm() { confirmYes = null; confirmBack = null; b.confirm.root.visibility = View.GONE }

    // --- окна/клавиатура -----------------------------------------------------------------------

    private fun showPanel(panel: View) {
        // Read before the visibility changes; this is the only way to tell that settings is being
        // left.
        val wasSettings = b.settings.root.visibility == View.VISIBLE
        listOf(b.pin.root, b.menu.root, b.settings.root, b.confirm.root)
            .forEach { it.visibility = if (it == panel) View.VISIBLE else View.GONE }
        // The overlay is raised first and the toast second, so toasts stay above it.
        b.operator.visibility = View.VISIBLE
        b.operator.bringToFront()
        b.toast.bringToFront()
        updatePinStop()
        if (wasSettings && panel !== b.settings.root) {   // ушли из настроек — клавиатура и фокус больше не нужны
            hideKeyboard(); host.setFocusable(false)
        }
        // Must come after the overlay is made visible, because onUserActivity does nothing while
        // it is closed.
        onUserActivity()
    }

    /**
     * Returns early when the overlay is already closed. Otherwise it cancels the idle timer, hides
     * the keyboard and dialog, and drops the updater listener. Focus is given back only if
     * settings was the open panel, and the host is told last.
     */
    fun closeOperator() {
        if (!isOperatorOpen()) return
        val wasSettings = b.settings.root.visibility == View.VISIBLE
        main.removeCallbacks(operatorIdle)
        hideKeyboard()
        hideConfirm()
        listOf(b.pin.root, b.menu.root, b.settings.root)
            .forEach { it.visibility = View.GONE }
        b.operator.visibility = View.GONE
        updatePinStop()
        updateListener?.let { AppUpdater.removeListener(it) }; updateListener = null
        if (wasSettings) host.setFocusable(false)
        host.operatorClosed()
    }

    private fun hideKeyboard() {
        // сбой клавиатуры не должен ронять окно
        try {
            // Both the service lookup and the cast are inside the try, so any failure is ignored.
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(b.root.windowToken, 0)
        } catch (_: Throwable) {
        }
    }

    companion object {
        /**
         * How long a toast stays visible, restarted by each new toast.
         */
        private const val TOAST_MS = 4500L

        /** Без касаний операторская панель закрывается сама через это время. */
        const val OPERATOR_IDLE_MS = 120_000L
    }
}
