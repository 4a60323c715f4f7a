/*
 * Builds and repaints the guest-facing kiosk screen as stacked layers inside one FrameLayout. The
 * layers are the menu (rail, grid, cart and voice bar), the welcome page, a sheet layer and a
 * banner. WaiterController callbacks and guest taps update GuestFlow or the controller, and then
 * only the show methods for the affected regions repaint from that state. build() recreates every
 * view from the current size, brand palette, restaurant and language, so anything baked into views
 * at build time needs a rebuild to change. A half-second tick, started on attach, lets the flow
 * time out back to the welcome page and drives the welcome carousel and the success countdown.
 * Image panes are kept in one list per region so that region's rebuild can release them.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import eu.lanlevik.waiter.VoiceTurn.State
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * The guest-facing screen: the welcome page, the menu (category rail, dish grid,
 * cart panel and voice bar) and the ordering sheets (dish, table, confirmation,
 * success, delivery). The controller's listener callbacks drive it, and a
 * periodic tick runs the flow's timeouts and the success countdown.
 */
class GuestScreenView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), WaiterController.Listener {

    /**
     * Assigned from outside this class. layoutCaption only uses its left edge while it is VISIBLE
     * with a nonzero width, and otherwise estimates where it sits.
     */
    var stopButton: View? = null

    /**
     * The bound controller, null before bind and after release. While it is null the show methods
     * fall back to empty or default content, and onTick does nothing.
     */
    private var waiter: WaiterController? = null
    /**
     * Read through two nullable hops on every access, so it always reflects what the controller
     * currently holds. It is null when no waiter is bound or the waiter has no restaurant.
     */
    private val restaurant get() = waiter?.restaurant?.restaurant
    /**
     * Recomputed on every read, falling back to "en" while no waiter is bound.
     */
    val lang get() = waiter?.lang ?: "en"

    /**
     * The ordering state: stage, open sheet, category, dish, picked table and timers. Every
     * handler that changes it must call the matching show methods afterwards, because the flow
     * does not repaint anything itself.
     */
    internal val flow = GuestFlow()
    /**
     * Carries the tick, the coalesced rebuild and the banner hide. release() drops all three at
     * once with removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null until build sees a nonzero size, and every show method returns early while it is
     * null.
     */
    private var ui: Ui? = null

    /** The category the grid currently shows, so repaints can skip a rebuild. */
    private var shownCategory: String? = null
    /**
     * The last transcription shown in the voice bar. It is cleared on a new session and whenever
     * listening starts, and showVoice hides its line while it is empty.
     */
    private var heard = ""
    /**
     * The waiter's last words in the caption. When both texts are empty and the voice is idle, the
     * caption shows the restaurant tagline instead.
     */
    private var said = ""

    // layers
    private var menuLayer: View? = null
    /**
     * Kept so showStage can switch between the welcome page and the menu without rebuilding
     * either.
     */
    private var welcomeLayer: View? = null
    /**
     * Recreated by build, and then refilled from scratch by every showSheet call.
     */
    private var sheetLayer: FrameLayout? = null
    private var banner: TextView? = null

    // rail
    private val categoryButtons = LinkedHashMap<String, TextView>()

    // grid
    private var gridTitle: TextView? = null
    private var gridScroll: ScrollView? = null
    private var gridRows: LinearLayout? = null
    /**
     * Quantity badges keyed by dish id, filled by dishCard. showBadges can then update counts
     * without rebuilding the grid. The map is cleared together with the cards it points into.
     */
    private val badges = HashMap<String, TextView>()
    /**
     * The horizontal space left between rail and cart, set in build and used by showGrid to size
     * cards. With a unit of one pixel and a width of 1920: 1920 − 228 − 328 = 1364.
     */
    private var gridWidth = 0

    // cart
    private var cartLines: LinearLayout? = null
    private var cartScroll: ScrollView? = null
    private var cartEmpty: View? = null
    private var cartTotal: TextView? = null
    private var cartTable: TextView? = null
    private var orderButton: TextView? = null
    private var clearButton: TextView? = null

    // voice
    private var mic: MicButton? = null
    private var micLabel: TextView? = null
    private var heardView: TextView? = null
    private var saidView: TextView? = null
    private var caption: View? = null

    // welcome
    private var welcomeBox: View? = null
    private var welcomeGreeting: TextView? = null
    private var welcomeTagline: TextView? = null
    private var welcomeCta: TextView? = null
    private var welcomeNote: TextView? = null
    /**
     * Elapsed-realtime start of the welcome carousel. GuestModel.welcomeIndex receives the time
     * since this moment to pick the page.
     */
    private var welcomeSince = 0L
    /**
     * Index of the page currently drawn. −1 never matches a real index, so the next
     * showWelcomePage always fills the texts.
     */
    private var welcomePage = -1

    // dish sheet live parts
    private var dishQtyView: TextView? = null
    private var dishAddButton: TextView? = null
    /**
     * The success page's "back in" text, rewritten on every tick while that sheet is open. It is
     * nulled whenever the sheet layer is rebuilt, so the tick never writes into a discarded view.
     */
    private var countdown: TextView? = null

    /// Image panes per region; each list is released whenever its region is rebuilt.
    private val tilePanes = ArrayList<ImagePane>()
    /**
     * The dish sheet's picture, released on every showSheet.
     */
    private val sheetPanes = ArrayList<ImagePane>()
    /**
     * The rail logo, released only by build and release, since only build recreates the rail.
     */
    private val railPanes = ArrayList<ImagePane>()

    /**
     * Guards against starting a second tick chain. Clearing it lets the chain die after its
     * current run even if the removal of the callback is missed.
     */
    private var ticking = false
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            // Re-posts itself only while ticking is true, giving one run every TICK_MS.
            if (ticking) main.postDelayed(this, TICK_MS)
        }
    }
    /**
     * A single instance, so showBanner can cancel a pending hide before scheduling a new one.
     */
    private val hideBanner = Runnable { banner?.visibility = GONE }
    /**
     * A single instance, so onSizeChanged can remove an already queued rebuild before posting it
     * again.
     */
    private val rebuild = Runnable { build() }

    /**
     * Unregisters from any previously bound controller first, so only one controller's callbacks
     * ever drive this view. The build call does nothing until the view has a size; onSizeChanged
     * then posts the real rebuild.
     */
    fun bind(w: WaiterController) {
        waiter?.removeListener(this)
        waiter = w
        w.addListener(this)
        build()
    }

    fun release() {
        // Drops callbacks and image panes but leaves the view tree in place. A later bind rebuilds
        // it.
        waiter?.removeListener(this)
        waiter = null
        ticking = false
        main.removeCallbacksAndMessages(null)
        releasePanes(tilePanes)
        releasePanes(sheetPanes)
        releasePanes(railPanes)
    }

    /** Re-lays the caption when the emergency-stop button appears or goes. */
    fun stopChanged() {
        // Posted rather than run directly, so the stop button's new visibility and bounds can be
        // laid out before the caption margin is measured against them.
        post { layoutCaption() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attach can happen again after a detach. The flag ensures only one chain of tick
        // runnables exists at a time.
        if (!ticking) {
            ticking = true
            main.postDelayed(tick, TICK_MS)
        }
    }

    override fun onDetachedFromWindow() {
        // The flag is cleared before the callback is removed, so a tick already running at that
        // moment does not re-post itself.
        ticking = false
        main.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // coalesce a stream of size changes into one rebuild
        main.removeCallbacks(rebuild)
        // Posting defers the rebuild until the current layout pass ends. Removing it first means
        // several size changes in a row cause a single rebuild with the final size.
        main.post(rebuild)
    }

    // A touch-down anywhere on the screen counts as guest activity.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so one gesture is one activity report. It runs before super, so
        // the report happens even when a child consumes the touch.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) waiter?.userActivity()
        return super.dispatchTouchEvent(ev)
    }

    // ---------------------------------------------------------------- build

    override fun onRestaurant(restaurant: PublishedRestaurant?) = build()
    /**
     * A new restaurant and a new language both rebuild the whole screen, because texts, palette
     * and logo are fixed into views when they are built.
     */
    override fun onLanguage(lang: String) = build()

    override fun onSessionStarted(why: WaiterController.SessionStart) {
        // Voice texts and the stored announcement belong to the previous guest, so every session
        // start wipes them. For any reason other than IDLE and ROBOT_ARRIVED, the flow keeps its
        // current stage and sheet.
        heard = ""
        said = ""
        announcement = null
        when (why) {
            WaiterController.SessionStart.IDLE -> flow.toWelcome()
            WaiterController.SessionStart.ROBOT_ARRIVED -> {
                // the robot brought a table: start fresh and show the menu straight away
                flow.freshMenu()
                // The restaurant greeting is placed in the caption as if the waiter had just said
                // it. It is empty when there is no restaurant.
                said = restaurant?.let { it.text(it.greeting, lang) } ?: ""
            }
            else -> {}
        }
        banner?.visibility = GONE
        // The whole screen repaints because the flow may have changed stage, sheet and category at
        // once.
        showAll()
    }

    /**
     * A cart change repaints the cart panel, which in turn refreshes the table label and the grid
     * badges.
     */
    override fun onCart(cart: Cart) = showCart()

    override fun onOrderPlaced(order: Order, byVoice: Boolean) {
        // The order time is recorded on the monotonic clock, which flow.secondsLeft later compares
        // against for the success countdown. Stage and sheet are both repainted because the flow
        // may have moved either.
        flow.orderPlaced(order, SystemClock.elapsedRealtime())
        banner?.visibility = GONE
        showStage()
        showSheet()
    }

    override fun onRobot(robot: RobotState?, online: Boolean) {
        // Only parts that depend on the robot are refreshed: the table label, the "robot moving"
        // note and the caption's stop-button margin. All of these read their state back from the
        // waiter rather than from the arguments.
        showTable()
        showWelcomeNote()
        layoutCaption()
    }

    override fun onEvent(event: WaiterEvent) {
        when {
            // An arrival that does not take an order opens the delivery page, built from the
            // event's orders and time. Arrivals that take an order change nothing here.
            event.type == "arrived" && !WaiterEvent.takesOrder(event) -> {
                flow.delivered(delivery(event), SystemClock.elapsedRealtime())
                showSheet()
            }
            event.type == "left" || event.type == "trip_failed" -> {
                // The check keeps other open sheets, such as a guest's confirmation, from being
                // closed by a trip ending.
                if (flow.sheet == GuestFlow.Sheet.DELIVERY) {
                    flow.deliveryOver()
                    showSheet()
                }
            }
        }
    }

    // --------------------------------------------------------------- voice

    override fun onVoiceState(state: State) {
        // starting to listen clears what was said before
        if (state == State.LISTENING) { heard = ""; said = "" }
        // Repaints only the mic and caption. The bar's layout and margins are untouched.
        showVoice()
    }

    /**
     * Goes straight to the mic button with no other repaint, so frequent level updates stay cheap.
     */
    override fun onVoiceLevel(percent: Int) { mic?.level = percent }

    override fun onVoiceReply(reply: TalkReply) {
        // A reply replaces both lines at once. An empty reply text falls back to the tagline only
        // when the voice is idle and nothing was heard.
        heard = reply.heardText
        said = reply.replyText
        showVoice()
    }

    override fun onVoiceNotHeard() {
        heard = ""
        // The transcript is cleared so only the localized "not heard" message remains in the
        // caption.
        said = GuestText.of(GuestText.W.NOT_HEARD, lang)
        showVoice()
    }

    /** The waiter points at a category and/or a dish: show them. */
    override fun onShow(dish: String?, category: String?) {
        // Unknown ids are ignored through the null lookups. The category is applied before the
        // dish, so openDish receives the dish's own category and can align the grid with it. All
        // four regions repaint because either lookup may have changed the flow.
        val r = restaurant ?: return
        r.category(category)?.let { flow.showCategory(it.id) }
        r.dish(dish)?.let { flow.openDish(it.id, it.category) }
        showStage(); showCategories(); showGrid(); showSheet()
    }

    override fun onAnnouncement(text: String, lang: String, speaking: Boolean) {
        // Announcements that are not being spoken are dropped entirely, so they neither reach the
        // caption nor replace the stored text.
        if (!speaking) return
        announcement = text
        heard = ""
        said = text
        showVoice()
        // a delivery page without order lines shows the announcement instead
        if (flow.sheet == GuestFlow.Sheet.DELIVERY && flow.delivery?.lines.isNullOrEmpty()) {
            // Only a delivery page with no order lines shows the announcement, so only that page
            // is rebuilt to pick it up.
            showSheet()
        }
    }

    /** The last spoken announcement, shown on a delivery page without order lines. */
    private var announcement: String? = null

    override fun onProblem(problem: Problem) {
        // Dish ids that do not resolve are dropped from the name list, which can leave it shorter
        // than problem.dishes or empty. The banner shows first, then the sheet repaints, since
        // flow.problem may close or change it.
        flow.problem(problem.kind)
        val r = restaurant
        val names = problem.dishes.mapNotNull { r?.dish(it)?.let { d -> r.text(d.name, lang) } }
        showBanner(GuestText.problem(problem, names, lang))
        showSheet()
    }

    // ---------------------------------------------------------------- build

    private fun build() {
        // Old panes are released and old view references forgotten before removeAllViews, so no
        // stale badge or button survives into the new tree. With no size yet, the screen stays
        // empty until onSizeChanged posts another build.
        releasePanes(tilePanes); releasePanes(sheetPanes); releasePanes(railPanes)
        categoryButtons.clear(); badges.clear()
        removeAllViews()
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return

        // Ui.unitFor scales every u.px size from the screen's width and height. The palette
        // follows the restaurant brand, or a default when there is none.
        val u = Ui(context, Ui.unitFor(w, h), Palette.of(restaurant?.brand))
        ui = u
        setBackgroundColor(u.palette.bg)

        val railW = u.px(RAIL_W)
        val cartW = u.px(CART_W)
        val barH = u.px(BAR_H)
        // With unit 1 on 1920 pixels, this leaves 1920 − 228 − 328 = 1364 pixels for the grid.
        gridWidth = w - railW - cartW

        // ---- menu layer
        val menu = FrameLayout(context)
        // The four menu regions are placed by absolute margins through at(). On 1920×1080 with
        // unit 1: the rail is 228×936 at (0,0), the grid is 1364×936 at (228,0), the bar is
        // 1592×144 at (0,936), and the cart is 328×1080 at (1592,0), running down the full height
        // beside the bar.
        menu.addView(buildRail(u, railW), at(railW, h - barH, 0, 0))
        menu.addView(buildGrid(u), at(gridWidth, h - barH, railW, 0))
        menu.addView(buildBar(u), at(w - cartW, barH, 0, h - barH))
        menu.addView(buildCart(u), at(cartW, h, w - cartW, 0))
        addView(menu, fill()); menuLayer = menu

        // ---- welcome, ordering sheets, banner on top
        val welcome = buildWelcome(u)
        // The order of addView sets the z-order: the welcome layer covers the menu, the sheet
        // layer covers the welcome layer, and the banner is added last on top.
        addView(welcome, fill()); welcomeLayer = welcome
        val sheets = FrameLayout(context)
        addView(sheets, fill()); sheetLayer = sheets
        val note = u.text(20f, u.palette.onAlert, Ui.MEDIUM, 3, Gravity.CENTER).apply {
            background = u.round(u.palette.alert, 18f); setPadding(u.px(28), u.px(14), u.px(28), u.px(14))
            maxWidth = u.px(780); visibility = GONE
            // Tapping the banner hides it early. The hide that is still pending later sets GONE
            // again, which changes nothing.
            setOnClickListener { visibility = GONE }
        }
        addView(note, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            .apply { topMargin = u.px(22) })
        banner = note

        // Resetting these makes the next showGrid rebuild cards and the next welcome page draw
        // from the first page.
        shownCategory = null
        welcomePage = -1
        welcomeSince = SystemClock.elapsedRealtime()
        // Fills every new view from current state, since build itself creates them empty.
        showAll()
    }

    private fun showAll() {
        // Repaints every region from the flow and controller. Used after build and at each session
        // start.
        showStage()
        showCategories()
        showGrid()
        showCart()
        showVoice()
        showSheet()
    }

    // ----------------------------------------------------------------- rail

    private fun buildRail(u: Ui, railW: Int): View {
        val p = u.palette
        val rail = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(p.rail)
            setPadding(u.px(16), u.px(22), u.px(16), u.px(10))
        }

        // brand wordmark: the logo if there is one, the name otherwise;
        // the store may not be initialised yet
        val logoFile = try {
            // An unset store is treated like a missing logo. Only that exception is caught; any
            // other failure from imageFile propagates.
            Core.store.imageFile(waiter?.restaurant?.asset(restaurant?.brand?.logo))
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (logoFile != null) {
            val size = u.px(64)
            // The pane is tracked in railPanes so the next build or release frees it. Its width is
            // the rail width minus the rail's 16 + 16 units of side padding.
            rail.addView(ImagePane(context, logoFile, railW - u.px(32), size, false, 0) { _, _ -> }.also { railPanes.add(it) },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size))
        } else {
            rail.addView(u.text(23f, p.text, Ui.BOLD, 2).apply {
                text = restaurant?.name ?: context.getString(R.string.app_name)
                setLineSpacing(0f, 1.08f)
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = u.px(4)
            })
        }
        rail.addView(View(context).apply { setBackgroundColor(p.accent) },
            LinearLayout.LayoutParams(u.px(34), u.px(3)).apply { topMargin = u.px(12); leftMargin = u.px(4); bottomMargin = u.px(12) })

        // languages — one touch changes the whole screen and the waiter
        val uiLangs = restaurant?.languages.orEmpty()
        // A single language gets no selector, since there would be nothing to switch to.
        if (uiLangs.size > 1) {
            for (code in uiLangs) {
                // The selected language gets an accent outline on a lightly tinted fill, and the
                // others a plain pressable.
                val selected = code == lang
                val b = u.button(GuestText.languageName(code), 16f,
                    if (selected) p.accent else p.muted,
                    if (selected) u.round(Rgb.alpha(p.accent, 0.14f), 12f, p.accent, 1.5f)
                    else u.pressable(0, p.cardPressed, 12f), Ui.MEDIUM).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(u.px(14), 0, u.px(8), 0)
                    // Only asks the controller. The screen rebuilds only when the controller calls
                    // onLanguage back.
                    setOnClickListener { waiter?.setLanguage(code) }
                }
                rail.addView(b, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(38)).apply { topMargin = u.px(4) })
            }
        }

        // categories — the part of the rail that scrolls
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
        }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Each button is registered by category id, so showCategories can restyle the active one
        // without rebuilding the rail.
        for (category in restaurant?.categories.orEmpty()) {
            val name = restaurant?.text(category.name, lang).orEmpty()
            val b = u.button(name, 18f, p.text, u.pressable(0, p.cardPressed, 14f), Ui.MEDIUM).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(u.px(14), 0, u.px(8), 0)
                setOnClickListener {
                    // The grid rebuilds here because the new category differs from shownCategory.
                    // The sheet repaints in case the flow closed it.
                    flow.showCategory(category.id)
                    showCategories(); showGrid(); showSheet()
                }
            }
            categoryButtons[category.id] = b
            list.addView(b, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(52)).apply { topMargin = u.px(6) })
        }
        scroll.addView(list, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the category list all the rail height left after the brand
        // and languages, and it scrolls within that.
        rail.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = u.px(12) })
        return rail
    }

    // ----------------------------------------------------------------- grid

    private fun buildGrid(u: Ui): View {
        // Only the skeleton: a title and an empty scrolling column. showGrid fills the rows and
        // the title text.
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(u.px(GRID_PAD), 0, u.px(GRID_PAD), 0)
        }
        val title = u.text(28f, u.palette.text, Ui.BOLD, 1).apply { gravity = Gravity.CENTER_VERTICAL }
        box.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(68)))
        gridTitle = title

        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
        }
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, u.px(16)) }
        scroll.addView(rows, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        box.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        gridScroll = scroll
        gridRows = rows
        return box
    }

    // ------------------------------------------------------------- cart panel

    private fun buildCart(u: Ui): View {
        // The panel runs the full screen height at the right. Its title, hint and button texts are
        // fixed at build time in the current language.
        val p = u.palette
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(p.panel)
            setPadding(u.px(20), 0, u.px(20), u.px(14))
        }

        // header: title and table
        val head = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, u.px(72), 0) }
        head.addView(u.text(22f, p.text, Ui.BOLD, 1).apply { text = GuestText.of(GuestText.W.YOUR_ORDER, lang) })
        val table = u.text(15f, p.accent, Ui.MEDIUM, 1)
        head.addView(table, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(5) })
        cartTable = table
        box.addView(head, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(92)))
        // coerceAtLeast(1) keeps the hairline from rounding to zero pixels on small units. The
        // same guard recurs on every rule below.
        box.addView(rule(u), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(1.5f).coerceAtLeast(1)))

        // lines — empty state while there are none, scrollable list when there are
        val body = FrameLayout(context)
        // The scroll list and the empty state overlap in one frame. showCart makes exactly one of
        // them visible.
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
        }
        val lines = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(lines, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        body.addView(scroll, fill())
        cartScroll = scroll
        cartLines = lines
        val empty = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(u.text(20f, p.text, Ui.MEDIUM, gravity = Gravity.CENTER).apply { text = GuestText.of(GuestText.W.CART_EMPTY, lang) })
            addView(u.text(15.5f, p.muted, gravity = Gravity.CENTER).apply {
                text = GuestText.of(GuestText.W.CART_HINT, lang); setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(10) })
        }
        body.addView(empty, fill())
        cartEmpty = empty
        box.addView(body, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        box.addView(rule(u), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(1.5f).coerceAtLeast(1)))

        // total + the two calls to action
        val totalRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        totalRow.addView(u.text(17f, p.muted, Ui.MEDIUM).apply { text = GuestText.of(GuestText.W.TOTAL, lang) },
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val total = u.text(30f, p.text, Ui.BOLD, 1)
        totalRow.addView(total)
        cartTotal = total
        box.addView(totalRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(14) })

        // Always clickable, even when dimmed. checkout decides whether to open a sheet or show the
        // empty-cart banner.
        val order = u.primary(GuestText.of(GuestText.W.ORDER, lang), 27f, 20f).apply { setOnClickListener { checkout() } }
        box.addView(order, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(72)).apply { topMargin = u.px(14) })
        orderButton = order

        val clear = u.button(GuestText.of(GuestText.W.CLEAR, lang), 16.5f, p.muted, u.pressable(0, p.cardPressed, 12f), Ui.MEDIUM).apply {
            // Only asks the controller; the panel repaints when onCart arrives.
            setOnClickListener { waiter?.clearCart() }
        }
        box.addView(clear, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(44)).apply { topMargin = u.px(4) })
        clearButton = clear
        return box
    }

    // --------------------------------------------------------------- mic bar

    private fun buildBar(u: Ui): View {
        // The bar spans from the left edge to where the cart begins, so the cart keeps its full
        // height.
        val p = u.palette
        val bar = FrameLayout(context).apply { setBackgroundColor(p.rail) }
        bar.addView(rule(u), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(1.5f).coerceAtLeast(1)).apply { gravity = Gravity.TOP })

        val mic = MicButton(context, p)
        // The tap is handed to the controller. The mic's look changes only when onVoiceState comes
        // back.
        mic.setOnClickListener { waiter?.micTap() }
        bar.addView(mic, FrameLayout.LayoutParams(u.px(116), u.px(116)).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            leftMargin = u.px(16)
        })
        // The member is assigned explicitly because the local val of the same name shadows it in
        // this method.
        this.mic = mic

        val text = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        val micText = u.text(15.5f, p.accent, Ui.MEDIUM, 1).apply { letterSpacing = 0.03f }
        text.addView(micText)
        micLabel = micText
        val heardText = u.text(16f, p.muted, maxLines = 1)
        text.addView(heardText, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(6) })
        heardView = heardText
        // what the waiter said
        val said = u.text(20f, p.text, maxLines = 2).apply { setLineSpacing(0f, 1.12f) }
        text.addView(said, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(4) })
        saidView = said
        bar.addView(text, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // The left margin 148 = 16 (mic margin) + 116 (mic width) + 16 of gap. The right
            // margin is the starting value that layoutCaption widens when the stop button is
            // shown.
            leftMargin = u.px(148); rightMargin = u.px(22)
        })
        // The whole text column is the caption, so layoutCaption moves all three lines together.
        caption = text
        return bar
    }

    // --------------------------------------------------------------- welcome

    private fun buildWelcome(u: Ui): View {
        // The page is opaque and covers the full screen, so while it is visible the menu beneath
        // cannot be seen or tapped.
        val p = u.palette
        val screen = FrameLayout(context).apply {
            setBackgroundColor(p.bg)
            // tapping anywhere on the idle screen enters the menu
            setOnClickListener {
                // Only the stage is repainted. The menu beneath already holds current content.
                flow.enterMenu(); showStage()
            }
        }
        // Snapshots the restaurant once, so every part of this page is built from the same object.
        val restaurant = restaurant
        // One centred block; staged pages fade the whole block.
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The bottom padding reserves STOP_BAND units, so the centred block sits higher than
            // true centre.
            setPadding(u.px(120), u.px(70), u.px(120), u.px(STOP_BAND))
        }
        box.addView(u.text(21f, p.accent, Ui.MEDIUM, 1, Gravity.CENTER).apply {
            text = (restaurant?.name ?: context.getString(R.string.app_name)).uppercase(); letterSpacing = 0.2f
        })
        val greeting = u.text(44f, p.text, Ui.BOLD, 3, Gravity.CENTER).apply { setLineSpacing(0f, 1.1f) }
        box.addView(greeting, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(26) })
        welcomeGreeting = greeting
        val tagline = u.text(25f, p.muted, maxLines = 2, gravity = Gravity.CENTER)
        box.addView(tagline, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(18) })
        welcomeTagline = tagline
        // the invitation to act
        val cta = u.text(27f, p.onAccent, Ui.BOLD, 1, Gravity.CENTER).apply {
            background = u.round(p.accent, 40f); setPadding(u.px(46), u.px(20), u.px(46), u.px(20))
        }
        box.addView(cta, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(40) })
        welcomeCta = cta
        screen.addView(box, fill()); welcomeBox = box
        // floats below the centred block so it does not shift it when it appears
        welcomeNote = u.text(21f, p.alert, Ui.MEDIUM, 1, Gravity.CENTER).also {
            // Pinned 164 units above the bottom, in the screen frame rather than in the block.
            screen.addView(it, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                .apply { bottomMargin = u.px(164) })
        }

        val uiLangs = restaurant?.languages.orEmpty()
        // Unlike the rail, these buttons show no selected state; any of them enters the menu.
        if (uiLangs.size > 1) {
            val langs = LinearLayout(context)
            for (code in uiLangs) {
                val b = u.button(GuestText.languageName(code), 17f, p.text, u.pressable(0, p.cardPressed, 22f, p.line, 1.5f), Ui.MEDIUM).apply {
                    setPadding(u.px(20), 0, u.px(20), 0)
                    // The menu is entered before the language change, so a rebuild triggered by
                    // onLanguage already starts in the menu stage. showStage then covers the case
                    // where no rebuild happens.
                    setOnClickListener { flow.enterMenu(); waiter?.setLanguage(code); showStage() }
                }
                langs.addView(b, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, u.px(46)).apply { rightMargin = u.px(10) })
            }
            screen.addView(langs, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
                .apply { leftMargin = u.px(32); topMargin = u.px(26) })
        }
        return screen
    }

    private fun showStage() {
        // Does nothing before build has made the layers.
        val welcome = flow.stage == GuestFlow.Stage.WELCOME
        val layer = welcomeLayer ?: return
        // entering idle restarts the page carousel from the start
        if (welcome && layer.visibility != VISIBLE) {
            // The carousel restarts only on the transition into the welcome stage, not on repeated
            // calls while it is already shown.
            welcomeSince = SystemClock.elapsedRealtime()
            welcomePage = -1
        }
        layer.visibility = if (welcome) VISIBLE else GONE
        // INVISIBLE rather than GONE keeps the menu measured and laid out underneath, so returning
        // to it does not reflow.
        menuLayer?.visibility = if (welcome) INVISIBLE else VISIBLE
        // Draws the current page without a fade, since the whole layer has just appeared.
        if (welcome) showWelcomePage(animate = false)
        // The welcome note and the caption both depend on whether the stop button shows, which can
        // change together with the stage.
        showWelcomeNote(); layoutCaption()
    }

    private fun showWelcomePage(animate: Boolean) {
        // Safe to call on every tick: it returns early unless the time-based index has moved to
        // another page.
        val r = restaurant
        val pages = if (r != null) GuestModel.welcomePages(r) else emptyList()
        val index = GuestModel.welcomeIndex(pages.size, SystemClock.elapsedRealtime() - welcomeSince)
        if (index == welcomePage) return
        welcomePage = index
        // With no restaurant or no pages, page is null. The greeting then shows the status_none
        // string, and the tagline and CTA are hidden.
        val page = pages.getOrNull(index)
        // This local fill shadows the class's fill() layout helper within this method only.
        fun fill() {
            welcomeGreeting?.text = page?.greeting ?: context.getString(R.string.status_none)
            welcomeTagline?.text = page?.tagline.orEmpty()
            welcomeTagline?.visibility = if (page?.tagline.isNullOrEmpty()) GONE else VISIBLE
            welcomeCta?.text = page?.cta.orEmpty()
            welcomeCta?.visibility = if (page != null) VISIBLE else GONE
        }
        val box = welcomeBox
        if (animate && box != null) {
            // fade out, exchange the words, fade in again
            box.animate().alpha(0.0f).setDuration(FADE_MS).withEndAction {
                // The texts swap only once the block is fully transparent, so the guest never sees
                // them change.
                fill()
                box.animate().alpha(1f).setDuration(FADE_MS)
            }
        } else { box?.animate()?.cancel(); box?.alpha = 1f; fill() }
    }

    private fun showWelcomeNote() {
        // Returns before build has created the note.
        val note = welcomeNote ?: return
        // The note shows exactly while the waiter reports the stop button. Its text is cleared
        // when hidden.
        val busy = waiter?.showStop == true
        note.text = if (busy) GuestText.of(GuestText.W.ROBOT_MOVING, lang) else ""
        note.visibility = if (busy) VISIBLE else GONE
    }

    // --------------------------------------------------------------- views

    private fun currentCategory(): String? {
        // Falls back to the first category when the flow's category does not exist in the
        // restaurant or is unset. Returns null with no restaurant or no categories.
        val r = restaurant ?: return null
        return r.category(flow.category)?.id ?: r.categories.firstOrNull()?.id
    }

    private fun showCategories() {
        // Restyles each rail button in place. The active one gets the accent fill and bold text.
        val u = ui ?: return
        val current = currentCategory()
        for ((id, button) in categoryButtons) {
            val active = id == current
            button.background = if (active) u.round(u.palette.accent, 14f) else u.pressable(0, u.palette.cardPressed, 14f)
            button.setTextColor(if (active) u.palette.onAccent else u.palette.text)
            button.typeface = if (active) Ui.BOLD else Ui.MEDIUM
        }
    }

    private fun showGrid() {
        // Both returns cover the time before build has run.
        val u = ui ?: return
        val rows = gridRows ?: return
        val r = restaurant
        val category = currentCategory()
        // If the category is unchanged and cards exist, only the badges refresh. An empty grid is
        // always rebuilt, so a restaurant that was missing earlier gets its cards once it arrives.
        if (category == shownCategory && rows.childCount > 0) { showBadges(); return }
        shownCategory = category
        // All grid panes and badge references go before the rows are removed, so nothing points
        // into discarded cards.
        releasePanes(tilePanes); badges.clear(); rows.removeAllViews()

        gridTitle?.text = r?.let { it.text(it.category(category)?.name, lang) }.orEmpty()
        // The title is set, or cleared, even when there is nothing to list.
        if (r == null || category == null) return
        // three cards per row; rows wrap
        val gap = u.px(GRID_GAP)
        // Example with gridWidth 1364 and unit 1: (1364 − 44 − 28) / 3 = 430 pixels per card after
        // integer division. The leftover pixels stay as right-hand slack.
        val cardW = (gridWidth - u.px(GRID_PAD) * 2 - gap * (GRID_COLUMNS - 1)) / GRID_COLUMNS
        val cards = GuestModel.cards(r, category, lang)
        // chunked leaves the last row shorter when the count is not a multiple of three. Its cards
        // stay left-aligned at full width.
        for (row in cards.chunked(GRID_COLUMNS)) {
            val line = LinearLayout(context)
            for (i in row.indices) {
                val card = row[i]
                line.addView(dishCard(u, card, cardW), LinearLayout.LayoutParams(cardW, u.px(CARD_H))
                    .apply { if (i > 0) leftMargin = gap })
            }
            rows.addView(line, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = gap })
        }
        // A new category always starts at the top of the list.
        gridScroll?.scrollTo(0, 0)
        showBadges()
    }

    /** Picture (or its coloured mark), name, price, tags, and the quantity badge. */
    private fun dishCard(u: Ui, card: DishCard, cardW: Int): View {
        // Cards are absolutely positioned layers in one frame: picture, tag chips, badge, name and
        // price.
        val p = u.palette
        val tileH = u.px(TILE_H)
        val frame = FrameLayout(context).apply {
            background = u.pressable(p.card, p.cardPressed, 18f)
            clipToOutline = true
            // The sheet repaints only when the flow accepts the dish. Passing null as the category
            // leaves the grid's category alone.
            setOnClickListener { if (flow.openDish(card.id, null)) showSheet() }
        }
        // An unavailable dish is still tappable. Its picture is dimmed to 40% and its price
        // replaced with the unavailable label.
        val art = picture(u, card, cardW, tileH, tilePanes).also { if (!card.available) it.alpha = 0.4f }
        frame.addView(art, FrameLayout.LayoutParams(cardW, tileH))

        // tag chips laid over the lower edge of the picture
        if (card.tags.isNotEmpty()) {
            val chips = LinearLayout(context)
            // At most two tags fit on a card; the dish sheet shows up to three.
            for (tag in card.tags.take(2)) {
                chips.addView(u.text(12.5f, Palette.IVORY, Ui.MEDIUM, 1).apply {
                    text = tag
                    background = u.round(Rgb.alpha(Palette.CHARCOAL, 0.66f), 12f)
                    setPadding(u.px(9), u.px(4), u.px(9), u.px(5))
                }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { rightMargin = u.px(6) })
            }
            frame.addView(chips, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // The chips' top is set 34 units above the picture's lower edge, so they overlap
                // the picture.
                leftMargin = u.px(10); topMargin = tileH - u.px(34)
            })
        }

        // the badge: how many of this dish are in the cart
        val badge = u.text(16f, p.onAccent, Ui.BOLD, 1, Gravity.CENTER).apply {
            background = u.round(p.accent, 18f); visibility = GONE
        }
        frame.addView(badge, FrameLayout.LayoutParams(u.px(36), u.px(36)).apply {
            gravity = Gravity.END or Gravity.TOP; topMargin = u.px(10); rightMargin = u.px(10)
        })
        // Registered so showBadges can show or hide this count later without rebuilding the card.
        badges[card.id] = badge

        // name and price below the picture
        frame.addView(u.text(17.5f, if (card.available) p.text else p.muted, Ui.MEDIUM, 2).apply {
            text = card.name; setLineSpacing(0f, 1.1f)
        }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // The name starts 11 units below the picture and may wrap to two lines. The price is
            // pinned to the card's bottom, so a long name does not push it down.
            topMargin = tileH + u.px(11); leftMargin = u.px(14); rightMargin = u.px(14)
        })
        frame.addView(u.text(if (card.available) 20f else 14.5f, if (card.available) p.accent else p.muted, if (card.available) Ui.BOLD else Ui.MEDIUM, 1).apply {
            text = if (card.available) card.price else GuestText.of(GuestText.W.UNAVAILABLE, lang)
        }, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.START; leftMargin = u.px(14); bottomMargin = u.px(13)
        })
        return frame
    }

    /** The coloured mark, with the dish picture over it when there is one to load. */
    private fun picture(u: Ui, card: DishCard, w: Int, h: Int, panes: MutableList<ImagePane>): View {
        // The glyph tile always sits underneath. If the picture is missing or never loads, the
        // tile stays visible.
        val box = FrameLayout(context)
        box.addView(GlyphTile(context, u.palette, card.glyph), fill())
        // the store may not be initialised yet
        val file = try {
            // An unset store is treated like a dish without a picture.
            Core.store.imageFile(waiter?.restaurant?.asset(card.image))
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (file != null) {
            val holder = arrayOfNulls<ImagePane>(1)
            // the picture starts transparent and fades in once loaded
            val pane = ImagePane(context, file, w, h, true, 0) { ok, _ ->
                if (ok) holder[0]?.animate()?.alpha(1f)
            }
            // The load callback cannot name pane inside its own initializer, so it reaches the
            // pane through this one-slot array, filled right after construction.
            holder[0] = pane
            pane.alpha = 0f
            // Added to the caller's list, so the owning region releases it on its next rebuild.
            panes.add(pane)
            box.addView(pane, fill())
        }
        return box
    }

    private fun showBadges() {
        // With no waiter every quantity reads 0, so all badges hide.
        val cart = waiter?.cart
        for ((id, badge) in badges) {
            val qty = cart?.qty(id) ?: 0
            badge.text = qty.toString()
            badge.visibility = if (qty > 0) VISIBLE else GONE
        }
    }

    private fun showCart() {
        // Rebuilds every cart line on each call, so each line's click handlers capture that line's
        // current quantity.
        val u = ui ?: return
        val p = u.palette
        val lines = cartLines ?: return
        val cart = waiter?.cart
        val r = restaurant
        lines.removeAllViews()
        val items = if (cart != null) GuestModel.cartLines(r, cart, lang) else emptyList()
        for (item in items) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(0, u.px(12), 0, u.px(12)) }
            row.addView(u.text(16.5f, p.text, Ui.MEDIUM, 2).apply { text = item.name; setLineSpacing(0f, 1.08f) })
            if (!item.note.isNullOrEmpty()) row.addView(u.text(14f, p.muted, Ui.ITALIC, 2).apply { text = item.note },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(3) })
            // quantity stepper and line sum
            val controls = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            // Sets the line to one less than its shown quantity. What a quantity of zero does is
            // up to the controller.
            val minus = stepButton(u, "\u2212", 44).apply { setOnClickListener { waiter?.setQty(item.dish, item.qty - 1) } }
            controls.addView(minus, LinearLayout.LayoutParams(u.px(44), u.px(44)))
            controls.addView(u.text(19f, p.text, Ui.BOLD, 1, Gravity.CENTER).apply { text = item.qty.toString() },
                LinearLayout.LayoutParams(u.px(46), LayoutParams.WRAP_CONTENT))
            val plus = stepButton(u, "+", 44)
            // The plus step is disabled once the line holds 20 or more.
            Ui.enable(plus, item.qty < 20)
            plus.setOnClickListener { waiter?.setQty(item.dish, item.qty + 1) }
            controls.addView(plus, LinearLayout.LayoutParams(u.px(44), u.px(44)))
            controls.addView(u.text(17.5f, p.text, Ui.MEDIUM, 1, Gravity.END).apply { text = item.sum },
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(controls, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(9) })
            lines.addView(row)
            lines.addView(rule(u), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(1f).coerceAtLeast(1)))
        }
        val empty = items.isEmpty()
        cartEmpty?.visibility = if (empty) VISIBLE else GONE
        cartScroll?.visibility = if (empty) GONE else VISIBLE
        // Without a waiter the total is formatted from an empty currency and 0.0.
        cartTotal?.text = GuestModel.money(r, cart?.currency.orEmpty(), cart?.total ?: 0.0, lang)
        // The dimmed look is the only change. The order button still reaches checkout, which
        // explains an empty cart.
        orderButton?.alpha = if (empty) 0.45f else 1f
        // INVISIBLE rather than GONE keeps the clear button's space, so the order button does not
        // jump when the cart fills.
        clearButton?.visibility = if (empty) INVISIBLE else VISIBLE
        showTable(); showBadges()
    }

    private fun showTable() {
        // The label is hidden, not just emptied, when no table resolves.
        val label = GuestModel.tableLabel(restaurant, waiter?.table)
        cartTable?.text = label?.let { GuestText.of(GuestText.W.TABLE, lang, it) }.orEmpty()
        cartTable?.visibility = if (label != null) VISIBLE else GONE
    }

    private fun showVoice() {
        // Without a waiter the bar shows the idle state. The when below covers every State, so it
        // needs no else branch.
        val state = waiter?.voiceState ?: State.IDLE
        val (mode, wording) = when (state) {
            State.LISTENING -> MicButton.Mode.LISTENING to GuestText.W.MIC_LISTENING
            State.SENDING, State.THINKING -> MicButton.Mode.THINKING to GuestText.W.MIC_THINKING
            // Preparing and speaking both show the speaking mode and wording.
            State.SPEAKING, State.PREPARING -> MicButton.Mode.SPEAKING to GuestText.W.MIC_SPEAKING
            State.IDLE -> MicButton.Mode.IDLE to GuestText.W.MIC_IDLE
        }
        mic?.mode = mode
        micLabel?.text = GuestText.of(wording, lang)
        // GuestText.quote wraps the transcript for the current language. The line collapses
        // entirely when there is no transcript.
        heardView?.text = if (heard.isEmpty()) "" else GuestText.quote(heard, lang)
        heardView?.visibility = if (heard.isEmpty()) GONE else VISIBLE
        // with nothing said or heard while idle, the caption shows the restaurant's tagline
        saidView?.text = when {
            said.isNotEmpty() -> said
            heard.isEmpty() && state == State.IDLE ->
                restaurant?.text(restaurant?.tagline, lang).orEmpty()
            else -> ""
        }
    }

    /** The caption always clears the emergency-stop button, wherever it is. */
    private fun layoutCaption() {
        // Widens the caption's right margin so its text never runs under the stop button. The
        // returns cover the time before build has run.
        val u = ui ?: return
        val box = caption ?: return
        val lp = box.layoutParams as? FrameLayout.LayoutParams ?: return
        val reserved = if (waiter?.showStop == true) {
            // Example at 1920 wide with unit 1: cartStart is 1592. A stop button whose left edge
            // is at 900 gives 1592 − 900 + 16 = 708. An unmeasured button is assumed to start at
            // 960 − 230 = 730, giving 878. The margin never drops below 22.
            val cartStart = width - u.px(CART_W)
            val buttonLeft = stopButton?.takeIf { it.visibility == VISIBLE && it.width > 0 }?.left
                ?: (width / 2 - u.px(230))
            u.px(22).coerceAtLeast(cartStart - buttonLeft + u.px(16))
        } else u.px(22)
        // The layout params are reassigned only on a real change, so repeated calls do not request
        // a relayout each time.
        if (lp.rightMargin != reserved) { lp.rightMargin = reserved; box.layoutParams = lp }
        // a narrowed caption may take an extra line
        saidView?.maxLines = if (reserved > u.px(22)) 3 else 2
    }

    // ---------------------------------------------------------------- banner

    private fun showBanner(text: String) {
        // Returns before build has created the banner.
        val b = banner ?: return
        b.text = text
        b.visibility = VISIBLE
        // Keeps the banner the top-most child of this screen.
        b.bringToFront()
        // Cancelling first restarts the timer, so every new banner stays for the full BANNER_MS.
        main.removeCallbacks(hideBanner)
        main.postDelayed(hideBanner, BANNER_MS)
    }

    // -------------------------------------------------------------- sheets

    private fun checkout() {
        // The flow decides from cart emptiness and the current table which sheet opens next.
        val w = waiter ?: return
        val ok = flow.checkout(w.cart.isEmpty, w.table)
        // A refusal with a non-empty cart shows nothing; only an empty cart gets the banner.
        if (ok) showSheet()
        else if (w.cart.isEmpty) showBanner(GuestText.of(GuestText.W.EMPTY_CART, lang))
    }

    private fun showSheet() {
        // The whole layer is rebuilt on every call. Panes are released and the live parts nulled
        // first, so the tick never writes into discarded views.
        val u = ui ?: return
        val layer = sheetLayer ?: return
        releasePanes(sheetPanes); layer.removeAllViews()
        dishQtyView = null; dishAddButton = null; countdown = null

        // tell the waiter which dish is open, if any
        val anchored = if (flow.sheet == GuestFlow.Sheet.DISH) flow.dish else null
        // The waiter is told about the open dish only when it changes, including back to null when
        // the dish sheet closes.
        if (anchored != looking) {
            looking = anchored
            waiter?.looking(anchored)
        }

        // With no sheet the layer is hidden entirely, so taps reach the layers beneath.
        if (flow.sheet == GuestFlow.Sheet.NONE) { layer.visibility = GONE; return }
        layer.visibility = VISIBLE
        when (flow.sheet) {
            // Success and delivery are full-screen pages with no scrim.
            GuestFlow.Sheet.SUCCESS -> layer.addView(successPage(u), fill())
            GuestFlow.Sheet.DELIVERY -> layer.addView(deliveryPage(u), fill())
            else -> {
                // a scrim catches taps that miss the sheet and closes it
                val scrim = View(context).apply {
                    setBackgroundColor(u.palette.scrim)
                    setOnClickListener { flow.back(); showSheet() }
                }
                layer.addView(scrim, fill())
                val sheet = when (flow.sheet) {
                    GuestFlow.Sheet.DISH -> dishSheet(u)
                    GuestFlow.Sheet.TABLE -> tableSheet(u)
                    else -> confirmSheet(u)
                }
                // A sheet that cannot be built steps the flow back once and hides the layer
                // instead of showing an empty scrim.
                if (sheet == null) { flow.back(); layer.removeAllViews(); layer.visibility = GONE; return }
                sheet.isClickable = true // taps on the sheet do not reach the scrim
                layer.addView(sheet)
            }
        }
    }

    /** The dish last reported to the waiter as open, or none. */
    private var looking: String? = null

    // ----- dish sheet

    private fun dishSheet(u: Ui): View? {
        // The sheet needs a restaurant and a dish the flow points at. Otherwise null makes
        // showSheet close it.
        val p = u.palette
        val r = restaurant ?: return null
        val card = r.dish(flow.dish)?.let { GuestModel.card(r, it, lang) } ?: return null
        val sheetW = u.px(940)
        val sheetH = u.px(500)
        val imageW = u.px(400)
        val sheet = LinearLayout(context).apply {
            background = u.round(p.card, 28f); clipToOutline = true
        }.also {
            // Centred but 940×500 units in size; the bottom margin lifts it 20 units above true
            // centre.
            it.layoutParams = FrameLayout.LayoutParams(sheetW, sheetH, Gravity.CENTER)
                .apply { bottomMargin = u.px(20) }
        }

        // The picture fills the left 400 units at full sheet height. Its pane goes into
        // sheetPanes, which the next showSheet releases.
        sheet.addView(picture(u, card, imageW, sheetH, sheetPanes), LinearLayout.LayoutParams(imageW, sheetH))

        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(u.px(32), u.px(20), u.px(24), u.px(26)) }
        // tags and close
        val head = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(LinearLayout(context).apply {
            for (tag in card.tags.take(3)) addView(u.text(14f, p.accent, Ui.MEDIUM, 1).apply {
                text = tag
                background = u.round(0, 14f, p.accent, 1.5f)
                setPadding(u.px(11), u.px(5), u.px(11), u.px(6))
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { rightMargin = u.px(8) })
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // A text button with a spoken label for accessibility. It closes the sheet like the scrim
        // does.
        head.addView(u.button("\u00d7", 34f, p.text, u.pressable(Rgb.alpha(p.text, 0.08f), p.cardPressed, 26f), Ui.LIGHT).apply {
            contentDescription = GuestText.of(GuestText.W.CLOSE, lang)
            setOnClickListener { flow.back(); showSheet() }
        }, LinearLayout.LayoutParams(u.px(52), u.px(52)))
        body.addView(head)

        body.addView(u.text(30f, p.text, Ui.BOLD, 3).apply { text = card.name; setLineSpacing(0f, 1.08f) },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(8) })
        body.addView(u.text(18f, Rgb.mix(p.text, p.card, 0.18f), maxLines = 5).apply {
            text = card.desc; setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(12) })
        // This empty weighted spacer takes all spare height, pinning the allergens and actions to
        // the bottom of the sheet.
        body.addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))

        // allergens
        body.addView(u.text(16.5f, p.text, Ui.MEDIUM, 3).apply { text = card.allergens; setLineSpacing(0f, 1.12f) })
        // The optional allergens note is limited to a single line.
        card.allergensNote?.let { note ->
            body.addView(u.text(14.5f, p.muted, maxLines = 1).apply { text = note },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(4) })
        }

        // ---- actions ----
        val actions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Only an available dish gets the stepper and add button. Otherwise a single unavailable
        // label replaces them.
        if (card.available) {
            val cart = waiter?.cart
            // The cart quantity is read once when the sheet is built and passed to every step. It
            // is not refreshed while the sheet stays open.
            val inCart = cart?.qty(card.id) ?: 0
            val minus = stepButton(u, "\u2212", 60)
            val qtyView = u.text(26f, p.text, Ui.BOLD, 1, Gravity.CENTER)
            val plus = stepButton(u, "+", 60)
            val add = u.primary("", 23f, 20f)
            dishQtyView = qtyView
            dishAddButton = add
            // Only the count and the add label repaint on a step; the rest of the sheet stays as
            // built.
            fun render() {
                qtyView.text = flow.dishQty.toString()
                add.text = GuestText.times(flow.dishQty, card.price)
            }
            minus.setOnClickListener { flow.stepDishQty(-1, inCart); render() }
            plus.setOnClickListener { flow.stepDishQty(1, inCart); render() }
            add.setOnClickListener {
                // Adds the chosen quantity, then closes the sheet through the flow.
                waiter?.add(card.id, flow.dishQty)
                flow.back(); showSheet()
            }
            // Adding is disabled once the cart already holds 20 or more of this dish.
            Ui.enable(add, inCart < 20)
            render()
            actions.addView(minus, LinearLayout.LayoutParams(u.px(60), u.px(60)))
            actions.addView(qtyView, LinearLayout.LayoutParams(u.px(58), LayoutParams.WRAP_CONTENT))
            actions.addView(plus, LinearLayout.LayoutParams(u.px(60), u.px(60)))
            actions.addView(add, LinearLayout.LayoutParams(0, u.px(68), 1f).apply { leftMargin = u.px(20) })
        } else {
            actions.addView(u.text(20f, p.alert, Ui.MEDIUM, 1).apply {
                text = GuestText.of(GuestText.W.UNAVAILABLE, lang)
            })
        }
        body.addView(actions, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(68)).apply { topMargin = u.px(18) })

        sheet.addView(body, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        return sheet
    }

    // ----- table sheet

    private fun tableSheet(u: Ui): View? {
        // Returns null without a restaurant, so showSheet closes the sheet.
        val p = u.palette
        val r = restaurant ?: return null
        val sheet = sheetBox(u, GuestText.W.CHOOSE_TABLE)
        // big, tappable numbers — up to five across
        val columns = if (r.tables.size <= 4) r.tables.size.coerceAtLeast(1) else TABLE_COLUMNS
        // Example: 3 tables give 3 columns, 0 tables give 1 through coerceAtLeast, and 7 tables
        // give TABLE_COLUMNS, i.e. 5.
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Each row is centred, so a short last row sits in the middle.
        for (slice in r.tables.chunked(columns)) {
            val line = LinearLayout(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            for (i in slice.indices) {
                val table = slice[i]
                val selected = table.id == flow.pickedTable
                // Labels longer than three characters drop from 34 to 22 so they fit the 116-unit
                // button.
                line.addView(u.button(table.label, if (table.label.length > 3) 22f else 34f,
                    if (selected) p.onAccent else p.text,
                    if (selected) u.round(p.accent, 20f) else u.pressable(Rgb.alpha(p.text, 0.06f), p.cardPressed, 20f, p.line, 1.5f)
                ).apply {
                    // Picking a table rebuilds the whole sheet, which moves the highlight and
                    // enables Next.
                    setOnClickListener { flow.pickTable(table.id); showSheet() }
                }, LinearLayout.LayoutParams(u.px(116), u.px(92)).apply { if (i > 0) leftMargin = u.px(14) })
            }
            grid.addView(line, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(14) })
        }
        // a long list scrolls rather than pushing the call to action off the panel
        val rows = (r.tables.size + columns - 1) / columns
        // Ceiling division: 7 tables in 5 columns give (7 + 4) / 5 = 2 rows. From 4 rows up, for
        // example 16 tables in 5 columns, the grid scrolls inside a 348-unit box.
        if (rows > 3) {
            val scroll = ScrollView(context).apply { overScrollMode = OVER_SCROLL_NEVER; addView(grid) }
            sheet.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(348)).apply { topMargin = u.px(10) })
        } else sheet.addView(grid, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(10) })

        val next = u.primary(GuestText.of(GuestText.W.NEXT, lang))
        // Next stays disabled until a table is picked.
        Ui.enable(next, flow.pickedTable != null)
        // The sheet repaints only if the flow agrees to move on.
        next.setOnClickListener { if (flow.toConfirm()) showSheet() }
        sheet.addView(choiceRow(
            u,
            primary = next,
        ), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(68)).apply { topMargin = u.px(30) })
        return sheet
    }

    // ----- confirmation

    private fun confirmSheet(u: Ui): View? {
        val p = u.palette
        // Returns null without a waiter. The restaurant may be null, and GuestModel then formats
        // the lines without it.
        val w = waiter ?: return null
        val r = restaurant
        val cart = w.cart
        // Sending reuses this same sheet, with confirm and back both disabled.
        val sending = flow.sheet == GuestFlow.Sheet.SENDING

        val sheet = sheetBox(u, GuestText.W.CONFIRM_TITLE)
        // the chosen table
        GuestModel.tableLabel(r, flow.pickedTable)?.let {
            // Shows the table picked in this flow, which is not yet stored on the waiter.
            sheet.addView(u.text(22f, p.accent, Ui.MEDIUM, 1, Gravity.CENTER).apply {
                text = GuestText.of(GuestText.W.TABLE, lang, it)
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(8) })
        }
        val items = GuestModel.cartLines(r, cart, lang)
        // With CONFIRM_LINES at 6: six items all show, while eight show five plus a "more" line
        // for the remaining three. The list never exceeds six rows.
        val shown = if (items.size <= CONFIRM_LINES) items else items.take(CONFIRM_LINES - 1)
        for ((i, item) in shown.withIndex()) {
            sheet.addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }.also { line ->
                line.addView(u.text(19f, p.text, maxLines = 1).apply { text = GuestText.times(item.qty, item.name) },
                    LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = u.px(16) })
                line.addView(u.text(19f, p.text, Ui.MEDIUM, 1).apply { text = item.sum })
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(if (i == 0) 22 else 11) })
        }
        if (shown.size < items.size) sheet.addView(u.text(17f, p.muted, maxLines = 1).apply {
            text = GuestText.of(GuestText.W.MORE_LINES, lang, GuestText.positions(items.size - shown.size, lang))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(11) })
        sheet.addView(rule(u), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(1.5f).coerceAtLeast(1)).apply { topMargin = u.px(18) })
        sheet.addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }.also { line ->
            line.addView(u.text(19f, p.muted, Ui.MEDIUM).apply { text = GuestText.of(GuestText.W.TOTAL, lang) },
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // The same money formatting as the cart panel, so both show the same total.
            line.addView(u.text(30f, p.text, Ui.BOLD, 1).apply { text = GuestModel.money(r, cart.currency, cart.total, lang) })
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(14) })

        val confirm = u.primary(GuestText.of(if (sending) GuestText.W.SENDING else GuestText.W.CONFIRM, lang),
            if (sending) 20f else 24f)
        Ui.enable(confirm, !sending)
        confirm.setOnClickListener {
            // A null from the flow ignores the tap entirely.
            val table = flow.send() ?: return@setOnClickListener
            // The sheet repaints into its sending state before the order is placed. The table is
            // stored on the waiter before placeOrder.
            showSheet()
            w.table = table
            w.placeOrder(table)
        }
        sheet.addView(choiceRow(
            u,
            primary = confirm,
            allowBack = !sending,
        ), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, u.px(68)).apply { topMargin = u.px(26) })

        return sheet
    }

    // ----- success

    private fun successPage(u: Ui): View {
        val p = u.palette
        val order = flow.order
        // Full-screen page, so the menu beneath stays hidden.
        val box = page(u)
        // swallow taps so they do not reach the menu beneath
        box.isClickable = true
        box.addView(u.text(34f, p.accent, Ui.MEDIUM, 1, Gravity.CENTER).apply {
            text = GuestText.of(GuestText.W.THANKS, lang)
        })
        // the order number, big enough to read across the room
        box.addView(u.text(92f, p.text, Ui.BOLD, 1, Gravity.CENTER).apply {
            // Without an order the number reads 0.
            text = GuestText.of(GuestText.W.ORDER_NUMBER, lang, (order?.number ?: 0).toString())
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(8) })
        if (order != null) box.addView(u.text(25f, p.muted, maxLines = 1, gravity = Gravity.CENTER).apply {
            text = GuestModel.orderSummary(restaurant, order, lang)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(12) })
        box.addView(u.text(25f, p.text, maxLines = 2, gravity = Gravity.CENTER).apply {
            text = GuestText.of(GuestText.W.ORDER_IN_KITCHEN, lang)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(26) })
        box.addView(u.secondary(GuestText.of(GuestText.W.NEW_ORDER, lang), 21f).apply {
            setPadding(u.px(34), 0, u.px(34), 0)
            // Starts a fresh menu locally, then asks the controller for a new session.
            setOnClickListener { flow.freshMenu(); waiter?.newSession() }
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, u.px(60)).apply { topMargin = u.px(30) })
        countdown = u.text(17f, p.muted, maxLines = 1, gravity = Gravity.CENTER).also {
            // Initial text only. onTick rewrites it every half second through the countdown
            // reference.
            it.text = GuestText.backIn(flow.secondsLeft(SystemClock.elapsedRealtime()), lang)
            box.addView(it, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(14) })
        }
        return box
    }

    // ----- delivery

    private fun deliveryPage(u: Ui): View {
        // Full-screen page; tapping anywhere steps the flow back and repaints.
        val p = u.palette
        val delivery = flow.delivery
        // The page uses the delivery's own language when it has one, so it can differ from the
        // screen's language.
        val lang = delivery?.lang ?: this.lang
        val box = page(u)
        // a tap anywhere closes the delivery page
        box.setOnClickListener { flow.back(); showSheet() }
        box.addView(u.text(46f, p.text, Ui.BOLD, 2, Gravity.CENTER).apply { text = delivery?.title.orEmpty() })
        val lines = delivery?.lines.orEmpty()
        for ((i, line) in lines.withIndex()) {
            // Each order line is limited to a single line.
            box.addView(u.text(27f, p.text, maxLines = 1, gravity = Gravity.CENTER).apply { text = line },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(if (i == 0) 26 else 9) })
        }
        // without order lines, show the announcement instead
        val about = announcement
        // The announcement appears only when there are no order lines and one has been spoken this
        // session.
        if (lines.isEmpty() && about != null) {
            box.addView(u.text(27f, p.text, maxLines = 4, gravity = Gravity.CENTER).apply {
                text = about; setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(26) })
        }
        box.addView(u.text(36f, p.accent, Ui.MEDIUM, 1, Gravity.CENTER).apply {
            text = GuestText.of(GuestText.W.ENJOY, lang)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.px(30) })
        return box
    }

    // ------------------------------------------------------------- helpers

    private fun page(u: Ui) = LinearLayout(context).apply {
        // The shared full-screen base for the success and delivery pages.
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(u.palette.bg)
        // The bottom padding of STOP_BAND units keeps the content above the bottom band, matching
        // the welcome page.
        setPadding(u.px(110), u.px(40), u.px(110), u.px(STOP_BAND))
    }

    private fun sheetBox(u: Ui, title: GuestText.W): LinearLayout {
        // Callers add their content below the title and then add the box to the sheet layer.
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = u.round(u.palette.card, 28f)
            setPadding(u.px(40), u.px(34), u.px(40), u.px(34))
        }
        // 720 units wide and as tall as its content; centred, then lifted 20 units by the bottom
        // margin.
        box.layoutParams = FrameLayout.LayoutParams(u.px(720), LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { bottomMargin = u.px(20) }
        box.addView(u.text(30f, u.palette.text, Ui.BOLD, 2, Gravity.CENTER).apply {
            text = GuestText.of(title, lang)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return box
    }

    /** A back button on the left, the given primary action on the right. */
    private fun choiceRow(u: Ui, primary: View, allowBack: Boolean = true): View {
        // Weights 1 and 1.7 give the back button about 37% of the row width, less the 16-unit gap.
        val row = LinearLayout(context)
        val back = u.secondary(GuestText.of(GuestText.W.BACK, lang))
        // A disabled back button keeps its place, so the primary button does not move.
        Ui.enable(back, allowBack)
        back.setOnClickListener { flow.back(); showSheet() }
        row.addView(back, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        row.addView(primary, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.7f).apply { leftMargin = u.px(16) })
        return row
    }

    /**
     * Text and corner radius scale with size: 44 gives about 24.6 text and 13.75 radius, and 60
     * gives 33.6 and 18.75.
     */
    private fun stepButton(u: Ui, symbol: String, size: Int) = u.button(
        symbol, size.toFloat() * 0.56f, u.palette.text,
        u.pressable(Rgb.alpha(u.palette.text, 0.09f), u.palette.cardPressed, size.toFloat() / 3.2f),
        Ui.REGULAR
    )

    /**
     * A hairline in the text colour at 14% alpha, so it follows the palette.
     */
    private fun rule(u: Ui) = View(context).apply { setBackgroundColor(Rgb.alpha(u.palette.text, 0.14f)) }

    private fun releasePanes(panes: MutableList<ImagePane>) {
        // Each pane is released before the list is cleared, so the list can be refilled for the
        // next build of its region.
        for (pane in panes) pane.release(true)
        panes.clear()
    }

    /**
     * Resolves to FrameLayout.LayoutParams, because this class is a FrameLayout.
     */
    private fun fill() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    /**
     * With no gravity set, children sit at the top-left corner, so these margins act as absolute x
     * and y positions.
     */
    private fun at(w: Int, h: Int, left: Int, top: Int) =
        LayoutParams(w, h).apply { leftMargin = left; topMargin = top }

    /** Builds the delivery page content for an arrival event from the orders it carries. */
    private fun delivery(event: WaiterEvent): GuestFlow.Delivery {
        // Order ids the waiter cannot resolve are dropped. An event with none leaves an empty line
        // list, and the page then falls back to the announcement.
        val w = waiter
        val r = restaurant
        val orders = event.orders.mapNotNull { w?.order(it) }
        // the order's language if the restaurant offers it, else the first offered
        // language the event has speech for, else the restaurant's first language
        val lang = orders.firstOrNull()?.lang?.takeIf { r != null && r.languages.contains(it) }
            ?: event.speech.keys.firstOrNull { r != null && r.languages.contains(it) }
            ?: r?.languages?.firstOrNull()
            ?: this.lang
        // The event's own table takes priority. Otherwise the first order's table is used, and the
        // title goes without a table when neither is known.
        val label = GuestModel.tableLabel(r, event.table ?: orders.firstOrNull()?.table)
        val lines = orders.flatMap { GuestModel.orderLines(r, it, lang) }
        // Lines from all orders are joined, then GuestModel.capped limits them to DELIVERY_LINES.
        return GuestFlow.Delivery(GuestText.deliveryTitle(label, lang), GuestModel.capped(lines, DELIVERY_LINES, lang), lang)
    }

    // -------------------------------------------------------------- the tick

    private fun onTick() {
        // Only runs with a bound waiter.
        val w = waiter ?: return
        val now = SystemClock.elapsedRealtime()
        val before = flow.sheet
        // Any voice activity or speech is passed to the flow, so it can hold its timeouts while
        // the waiter is talking or listening.
        val speech = w.voiceState != State.IDLE || w.speaking
        // A true result is a timeout: the screen returns to welcome, a new session starts, and the
        // rest of this tick is skipped.
        if (flow.tick(now, speech)) { flow.toWelcome(); w.newSession(); return }
        // The flow may have moved the sheet by itself, for example past the success page. Only
        // then is the layer rebuilt.
        if (flow.sheet != before) showSheet()
        if (flow.sheet == GuestFlow.Sheet.SUCCESS) countdown?.text = GuestText.backIn(flow.secondsLeft(now), lang)
        // The carousel advances only on the bare welcome page, never beneath a sheet.
        // showWelcomePage itself skips ticks that land on the same page.
        if (flow.stage == GuestFlow.Stage.WELCOME && flow.sheet == GuestFlow.Sheet.NONE) showWelcomePage(animate = true)
    }

    private companion object {
        /**
         * Timings are in milliseconds. The layout sizes that follow are in Ui units and pass
         * through u.px before use.
         */
        const val TICK_MS = 500L
        const val FADE_MS = 220L
        const val BANNER_MS = 7000L
        const val RAIL_W = 228
        const val CART_W = 328
        const val BAR_H = 144
        const val GRID_PAD = 22
        const val GRID_GAP = 14
        /**
         * Cards per grid row; both the card width and the row chunking use it.
         */
        const val GRID_COLUMNS = 3
        const val CARD_H = 232
        const val TILE_H = 128
        const val STOP_BAND = 156
        const val TABLE_COLUMNS = 5
        /**
         * CONFIRM_LINES limits the confirmation list, including its "more" row. DELIVERY_LINES is
         * the limit handed to GuestModel.capped for delivery pages.
         */
        const val CONFIRM_LINES = 6
        const val DELIVERY_LINES = 6
    }
}
