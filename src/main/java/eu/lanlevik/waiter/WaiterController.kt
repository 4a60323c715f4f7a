package eu.lanlevik.waiter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * Официант: сессия гостя, корзина, заказ и связь с роботом.
 *
 * Network calls run off the main thread: cart edits, orders on one worker thread (so edits stay
 * in order), the state poll on its own thread, each stop on a thread of its own. Every field is
 * read and written on the main thread, and listeners are called there too.
 */
class WaiterController(private val ctx: Context) {

    /** Почему началась новая сессия. */
    enum class SessionStart {
        /** Никто не трогал экран [GuestSession.IDLE_MS]. */
        IDLE,
        /** Робот подъехал к столу принять заказ. */
        ROBOT_ARRIVED,
        /** После заказа: кнопка «новый заказ» или конец отсчёта. */
        NEW_ORDER,
    }

    /** Всё вызывается в главном потоке; пустые тела — слушай только нужное. */
    interface Listener {
        fun onRestaurant(restaurant: PublishedRestaurant?) {}
        fun onLanguage(lang: String) {}
        fun onSessionStarted(why: SessionStart) {}
        fun onCart(cart: Cart) {}
        fun onOrderPlaced(order: Order, byVoice: Boolean) {}
        fun onRobot(robot: RobotState?, online: Boolean) {}
        fun onEvent(event: WaiterEvent) {}
        fun onVoiceState(state: VoiceTurn.State) {}
        fun onVoiceLevel(percent: Int) {}
        fun onVoiceReply(reply: TalkReply) {}
        fun onVoiceNotHeard() {}
        fun onShow(dish: String?, category: String?) {}
        fun onAnnouncement(text: String, lang: String, speaking: Boolean) {}
        fun onProblem(problem: Problem) {}
        /** Новый кадр большого экрана; он же в [Core.showing]. */
        fun onBigFrame(frame: BigFrame) {}
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    private val main = Handler(Looper.getMainLooper())
    /** The base address is read again for every call, so a saved setting applies at once. */
    private val client = WaiterClient({ Core.prefs.serverBase }, { DeviceCode.addTo(it) })
    private val sync = CartSync(client) { Core.log(it) }
    private val work = Executors.newSingleThreadExecutor { r -> Thread(r, "waiter-cart").apply { isDaemon = true } }
    private val session = GuestSession()

    var restaurant: PublishedRestaurant? = null
        private set

    private var ledger = CartLedger(Cart.empty(session.id, lang, ""))
    /** Заказы, принятые с этого экрана, по id. */
    private val orders = HashMap<String, Order>()
    private var poller: Thread? = null

    /** Язык сессии; пока гость не выбрал — первый язык ресторана. */
    val lang: String get() = restaurant?.restaurant?.language(session.lang) ?: session.lang ?: "en"

    /** Корзина на экране: с правками, на которые сервер ещё не ответил. */
    val cart: Cart get() = ledger.shown

    /** Стол гостя; без выбора — стол, у которого стоит робот. */
    var table: String?
        get() = session.table
        set(v) = session.chooseTable(v)

    /** Последнее известное состояние робота; null — ещё ни разу не ответил. */
    var robot: RobotState? = null
        private set
    var online = false
        private set
    /** Почему нет связи; null, пока связь есть или ещё не пробовали. */
    var offlineWhy: String? = null
        private set

    /** Кнопки «Стоп» видны, пока робот едет. */
    val showStop: Boolean get() = robot?.driving == true

    /** Ответы официанта; объявления играют в своём плеере, чтобы не оборвать ход. */
    private val player = SpeechPlayer(ctx) { Core.log(it) }
    private val announcer = SpeechPlayer(ctx) { Core.log(it) }
    private val voice = DeviceVoice(ctx) { Core.log(it) }
    private val turn = VoiceTurn(ctx, player, object : VoiceTurn.Listener {
        override fun onVoiceLevel(percent: Int) = each { it.onVoiceLevel(percent) }
        override fun onVoiceState(state: VoiceTurn.State) = each { it.onVoiceState(state) }
        override fun onVoiceReply(reply: TalkReply) = heard(reply)
        override fun onVoiceNotHeard() = each { it.onVoiceNotHeard() }
        override fun onVoiceFinished(ok: Boolean) {}
        override fun onVoiceError(message: String, offline: Boolean) {
            Core.log("Голос: ошибка — $message")
            problem(Problem(if (offline) Problem.Kind.OFFLINE else Problem.Kind.VOICE, message))
        }
    })
    /** Номер объявления: новое, новая сессия или отменённый ход делают прежнее неживым. */
    private var saying = 0

    val voiceState: VoiceTurn.State get() = turn.state
    /** Звучит ответ или объявление. */
    val speaking: Boolean get() = player.busy || announcer.busy || voice.busy

    /** Блюдо, открытое на экране гостя; null — ни одного. */
    var openDish: String? = null
        private set

    private val tick = object : Runnable {
        override fun run() {
            // GuestSession.tick resets the session itself and says so exactly once.
            if (session.tick(SystemClock.elapsedRealtime())) started(SessionStart.IDLE)
            big { bigScreen.tick(it) }
            main.postDelayed(this, TICK_MS)
        }
    }

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /** Запустить таймер сессии и опрос робота. */
    fun start() {
        main.postDelayed(tick, TICK_MS)
        poller = Thread({ poll() }, "waiter-state").apply {
            isDaemon = true
            start()
        }
    }

    /** Остановить таймер, опрос и рабочий поток. */
    fun release() {
        main.removeCallbacksAndMessages(null)
        poller?.interrupt()
        poller = null
        work.shutdown()
        hush()
        player.stop()
        voice.release()
    }

    fun setRestaurant(r: PublishedRestaurant?) {
        restaurant = r
        big { bigScreen.setRestaurant(r?.restaurant, it); bigScreen.setLang(lang, it) }
        each { it.onRestaurant(r) }
    }

    // --- сессия ----------------------------------------------------------------------------------

    /** Гость коснулся экрана. */
    fun userActivity() = session.touch(SystemClock.elapsedRealtime())

    fun setLanguage(code: String) {
        session.lang = code
        big { bigScreen.setLang(lang, it) }
        each { it.onLanguage(lang) }
    }

    fun newSession() {
        session.reset()
        started(SessionStart.NEW_ORDER)
    }

    /** The session already has its new id; the cart of the old one is left behind. */
    private fun started(why: SessionStart) {
        hush()
        ledger = CartLedger(Cart.empty(session.id, lang, ""))
        big { bigScreen.setLang(lang, it) }
        Core.log("Новая сессия гостя ${session.id}: " + when (why) {
            SessionStart.IDLE -> "сброс по простою"
            SessionStart.ROBOT_ARRIVED -> "робот у стола ${session.table}"
            SessionStart.NEW_ORDER -> "новый заказ"
        })
        each { it.onSessionStarted(why) }
    }

    // --- корзина и заказ -------------------------------------------------------------------------

    fun add(dish: String, qty: Int) = edit(WaiterClient.CartOp.ADD, dish, qty)

    /** Количество 0 и меньше убирает блюдо из корзины. */
    fun setQty(dish: String, qty: Int) =
        if (qty <= 0) edit(WaiterClient.CartOp.REMOVE, dish, null) else edit(WaiterClient.CartOp.SET, dish, qty)

    fun clearCart() = edit(WaiterClient.CartOp.CLEAR, null, null)

    /**
     * The edit shows at once through the ledger; the server's answer settles it. An answer that
     * comes after the session changed is dropped together with the old ledger.
     */
    private fun edit(op: WaiterClient.CartOp, dish: String?, qty: Int?) {
        val l = ledger
        val id = session.id
        val lang = lang
        val table = session.table
        val shown = l.edit(op, dish, qty, null, restaurant?.restaurant, lang)
        each { it.onCart(shown) }
        work.execute {
            try {
                val synced = sync.edit(id, lang, op, dish, qty, null, table)
                main.post {
                    if (l === ledger) { val c = l.answered(synced.cart); each { it.onCart(c) } }
                    if (synced.refused.isNotEmpty()) problem(Problem(Problem.Kind.UNAVAILABLE,
                        "после потери корзины не вернулись: ${synced.refused.joinToString()}", synced.refused))
                }
            } catch (e: Exception) {
                main.post {
                    if (l === ledger) { val c = l.failed(); each { it.onCart(c) } }
                    problem(Problem.of(e))
                }
            }
        }
    }

    fun placeOrder(table: String) {
        val l = ledger
        val id = session.id
        val lang = lang
        work.execute {
            try {
                val placed = sync.order(id, lang, table)
                val o = placed.order
                Core.log("Заказ №${o.number} принят: стол $table, позиций ${o.items.sumOf { it.qty }}, ${o.total} ${o.currency}")
                main.post {
                    orders[o.id] = o
                    if (l === ledger) { val c = l.replace(placed.cart); each { it.onCart(c) } }
                    each { it.onOrderPlaced(o, false) }
                }
            } catch (e: Exception) {
                main.post { problem(Problem.of(e)) }
            }
        }
    }

    /** Заказ, принятый с этого экрана; null — не наш или неизвестный. */
    fun order(id: String): Order? = orders[id]

    // --- голос и большой экран -------------------------------------------------------------------

    /** Касание микрофона: начать запись; во время записи — отправить; дальше — прервать. */
    fun micTap() {
        when (turn.state) {
            VoiceTurn.State.IDLE -> {
                if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    problem(Problem(Problem.Kind.NO_MIC_PERMISSION, "нет разрешения на микрофон"))
                    return
                }
                hush()
                turn.start(VoiceTurn.Request(Core.prefs.serverBase, restaurant?.restaurant?.id.orEmpty(),
                    session.id, lang, session.table, Core.prefs.mic))
            }
            VoiceTurn.State.LISTENING -> turn.stopListening()
            else -> hush()
        }
    }

    /** Ответ на реплику гостя: язык, подпись, корзина, показ и заказ. */
    private fun heard(reply: TalkReply) {
        reply.langDetected?.let { if (it != lang && restaurant?.restaurant?.languages?.contains(it) == true) setLanguage(it) }
        each { it.onVoiceReply(reply) }
        reply.cart?.let { c ->
            sync.heard(c)
            val shown = ledger.replace(c)
            each { it.onCart(shown) }
        }
        reply.ui?.let { ui -> each { it.onShow(ui.showDish, ui.showCategory) } }
        reply.order?.let { o ->
            Core.log("Заказ №${o.number} принят голосом: ${o.total} ${o.currency}")
            orders[o.id] = o
            each { it.onOrderPlaced(o, true) }
        }
    }

    /**
     * Объявление события на языке сессии (иначе на первом, что есть): его аудио, иначе голос
     * планшета, иначе только текст.
     */
    private fun announce(e: WaiterEvent) {
        val (l, s) = e.speech[lang]?.let { lang to it } ?: e.speech.entries.first().toPair()
        val my = ++saying
        each { it.onAnnouncement(s.text, l, true) }
        SayLine.say(s.audioUrl, { my == saying },
            { url, done -> announcer.playUrl(url, false, "объявление", {}, done) },
            { done -> voice.speak(s.text, l, done) },
            { done -> done() },
            { each { it.onAnnouncement(s.text, l, false) } })
    }

    /** Замолчать: ход голоса отменён, объявление оборвано. */
    private fun hush() {
        saying++
        turn.cancel()
        announcer.stop()
        voice.stop()
    }

    /** Гость открыл блюдо или закрыл его (null). */
    fun looking(dish: String?) {
        openDish = dish
        if (dish != null) big { bigScreen.spotlight(listOf(dish), it) }
    }

    // --- большой экран ---------------------------------------------------------------------------

    /** Что показывает большой экран: промо заведения, замеченные блюда, карточка заказа. */
    private val bigScreen = BigScreen()

    /** Блюдо, показанное официантом, и принятый заказ — на большой экран. */
    private val bigFeed = object : Listener {
        override fun onShow(dish: String?, category: String?) {
            if (dish != null) big { bigScreen.spotlight(listOf(dish), it) }
        }

        override fun onOrderPlaced(order: Order, byVoice: Boolean) {
            val r = restaurant?.restaurant
            big {
                bigScreen.card(GuestModel.tableLabel(r, order.table)?.let { GuestText.of(GuestText.W.TABLE, lang, it) },
                    GuestText.of(GuestText.W.ORDER_NUMBER, lang, order.number.toString()),
                    GuestModel.orderLines(r, order, lang), GuestModel.money(r, order.currency, order.total, lang),
                    it, GuestFlow.SUCCESS_MS)
            }
        }
    }

    init { listeners.add(bigFeed) }

    /** Шаг большого экрана; новый кадр — в [Core.showing] и слушателям. */
    private fun big(step: (Long) -> BigFrame) {
        val f = step(SystemClock.elapsedRealtime())
        if (f == Core.showing) return
        Core.showing = f
        each { it.onBigFrame(f) }
    }

    // --- робот -----------------------------------------------------------------------------------

    /**
     * Emergency stop on a thread of its own, so it never waits behind a cart call. A stop the
     * robot did not take goes to the listeners as [Problem.Kind.STOP_FAILED].
     */
    fun stopRobot() {
        val before = robot
        Core.log("Стоп: отправляю команду роботу")
        Thread({
            val why = try {
                val s = client.stopRobot()
                when {
                    s.failed -> "робот не смог отменить поездку"
                    s.drivesOnAnyway(before) -> "робот всё равно едет назад"
                    else -> { Core.log("Стоп: принят (отмена ${s.cancel ?: "—"})"); null }
                }
            } catch (e: Exception) {
                HttpFetch.explain(ctx, e, "${Core.prefs.serverBase}/api/waiter/robot/stop")
            }
            if (why != null) {
                Core.log("Стоп не сработал: $why")
                main.post { problem(Problem(Problem.Kind.STOP_FAILED, why)) }
            }
        }, "waiter-stop").start()
    }

    /**
     * Опрос `/api/waiter/state`. The first answer only sets where the news starts: older events
     * are history, not news. A new boot id means the server restarted and counts its events
     * afresh, so everything it has since then is new.
     */
    private fun poll() {
        var boot: String? = null
        var since: Long? = null
        var failures = 0
        // Связь для журнала: пишется только смена.
        var link: Boolean? = null
        while (true) {
            try {
                val first = client.state(since)
                val restarted = boot != null && first.boot != boot
                // сервер перезапущен: его номера событий пошли заново — берём всё с начала
                val s = if (restarted) client.state(null) else first
                val fresh = when {
                    boot == null -> emptyList()
                    restarted -> s.events
                    else -> s.events.filter { it.seq > (since ?: -1L) }
                }
                boot = s.boot
                since = maxOf(if (restarted) 0L else since ?: 0L, s.seq, s.events.lastOrNull()?.seq ?: 0L)
                failures = 0
                if (link != true) Core.log("Связь с роботом есть: ${s.robot.state}")
                link = true
                main.post {
                    robotChanged(s.robot, true, null)
                    fresh.forEach(::event)
                }
            } catch (e: Exception) {
                failures++
                val why = HttpFetch.explain(ctx, e, "${Core.prefs.serverBase}/api/waiter/state")
                if (link != false) Core.log("Нет связи с роботом: $why")
                link = false
                main.post { robotChanged(robot, false, why) }
            }
            try {
                Thread.sleep(maxOf(POLL_MS, backoffMs(failures, OFFLINE_MS) ?: POLL_MS))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /** Offline keeps the last known robot, so its line and its stop button stay. */
    private fun robotChanged(r: RobotState?, ok: Boolean, why: String?) {
        if (r == robot && ok == online && why == offlineWhy) return
        robot = r
        online = ok
        offlineWhy = why
        session.robotAt(r?.atTable)
        big { bigScreen.setDriving(r?.driving == true, it) }
        each { it.onRobot(r, ok) }
    }

    private fun event(e: WaiterEvent) {
        // Робот подъехал принять заказ: новый гость за этим столом.
        if (WaiterEvent.takesOrder(e)) {
            session.reset(e.table)
            started(SessionStart.ROBOT_ARRIVED)
        }
        each { it.onEvent(e) }
        if (e.speech.isNotEmpty()) announce(e)
    }

    private fun problem(p: Problem) = each { it.onProblem(p) }

    private inline fun each(f: (Listener) -> Unit) {
        for (l in listeners) f(l)
    }

    private companion object {
        /** Опрос робота, пока связь есть. */
        const val POLL_MS = 1_000L
        /** Паузы между попытками без связи. */
        val OFFLINE_MS = longArrayOf(2_000L, 5_000L, 15_000L)
        const val TICK_MS = 1_000L
    }
}
