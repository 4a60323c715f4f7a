package eu.lanlevik.waiter

/**
 * One guest order from first tap to 'Placed'. A state machine held as plain fields,
 * so every transition below is testable with no Android.
 *
 * `problem()` only moves the sheet to where the guest can act: a bad table clears
 * the picked table, an empty cart or an unavailable dish closes the sheet, and any
 * other problem steps back from sending to the confirm sheet.
 */
class GuestFlow {

    enum class Stage { WELCOME, MENU }

    /** What sheet is up. Exactly one at a time. */
    enum class Sheet { NONE, DISH, TABLE, CONFIRM, SENDING, SUCCESS, DELIVERY }

    /**
     * A drink or food brought to the table. It has no total, no table and no Cancel.
     * Shown on a timer, then set aside.
     */
    data class Delivery(
        val title: String,
        val lines: List<String>,
        val lang: String,
    )

    var stage: Stage = Stage.WELCOME
        private set
    /** Category id open on the menu. Null until the guest picks one. */
    var category: String? = null
        private set
    var sheet: Sheet = Sheet.NONE
        private set
    /** Dish id open in the card sheet. */
    var dish: String? = null
        private set
    var dishQty: Int = 1
        private set
    /** Table the guest said they are sitting at. Cleared whenever the sheet closes. */
    var pickedTable: String? = null
        private set
    /** Present while [sheet] is SUCCESS. */
    var order: Order? = null
        private set
    /** Present while [sheet] is DELIVERY. */
    var delivery: Delivery? = null
        private set

    /**
     * Deadline for whichever of SUCCESS or DELIVERY is up. It is read only while one of them is.
     */
    private var sheetUntil: Long = 0L

    /** Spend the tap that left the welcome card. No-op from any other stage. */
    fun enterMenu() { stage = Stage.MENU }

    /** Back to the welcome card: clears the category and any sheet but a delivery. */
    fun toWelcome() {
        stage = Stage.WELCOME
        category = null
        // A delivery card runs out on its own timer, so it survives.
        if (sheet != Sheet.DELIVERY) close()
    }

    /** The menu with no category open; closes any sheet but a delivery. */
    fun freshMenu() {
        stage = Stage.MENU
        category = null
        if (sheet != Sheet.DELIVERY) close()
    }

    /** Open a category. Ignored while an order is in flight or a card is showing. */
    fun showCategory(id: String) {
        if (busy) return
        stage = Stage.MENU
        category = id
        if (sheet == Sheet.DISH) close()
    }

    /**
     * Open the card sheet. A non-null [categoryId] also opens that category.
     * Refused while busy or during the table and confirm steps.
     */
    fun openDish(id: String, categoryId: String?): Boolean {
        if (busy || sheet == Sheet.TABLE || sheet == Sheet.CONFIRM) return false
        stage = Stage.MENU
        if (categoryId != null) category = categoryId
        // From DISH this swaps the card and resets the quantity to 1.
        dish = id
        dishQty = 1
        sheet = Sheet.DISH
        return true
    }

    /** At most 20 of a dish counting what is already in the cart, never below 1. */
    fun stepDishQty(delta: Int, inCart: Int) {
        // Example: with 18 already in the cart this caps at 2. With 20 or more in the cart the
        // upper bound stays 1, so the quantity never drops below 1.
        dishQty = (dishQty + delta).coerceIn(1, (20 - inCart).coerceAtLeast(1))
    }

    /**
     * Leave the cart for the table step. [table] preselects the table the guest
     * already holds, if any.
     */
    fun checkout(cartEmpty: Boolean, table: String?): Boolean {
        if (busy || cartEmpty) return false
        dish = null
        pickedTable = table
        sheet = Sheet.TABLE
        return true
    }

    /** Choose the table. Silent preselect and tap pick use the same path. */
    fun pickTable(id: String) {
        // Outside the table step a pick is dropped.
        if (sheet == Sheet.TABLE) pickedTable = id
    }

    fun toConfirm(): Boolean {
        // Needs a table, either preselected by checkout or picked.
        if (sheet != Sheet.TABLE || pickedTable == null) return false
        sheet = Sheet.CONFIRM
        return true
    }

    /**
     * Returns the table the order goes to, or null when sending is not allowed
     * from here.
     */
    fun send(): String? {
        if (sheet != Sheet.CONFIRM) return null
        val t = pickedTable ?: return null
        // Moving to SENDING makes a second call return null, so one confirm sends at most once.
        sheet = Sheet.SENDING
        return t
    }

    /** Step back one screen. */
    fun back() {
        when (sheet) {
            Sheet.CONFIRM -> sheet = Sheet.TABLE
            Sheet.DISH, Sheet.TABLE, Sheet.DELIVERY -> close()
            else -> {}
        }
    }

    /**
     * The order was refused. A bad table goes back to the table step with no table
     * picked; an empty cart or an unavailable dish closes the sheet; anything else
     * returns from sending to the confirm sheet.
     */
    fun problem(kind: Problem.Kind) {
        // A late refusal after the sheet has closed, or over a success or delivery card, changes
        // nothing.
        if (sheet != Sheet.SENDING && sheet != Sheet.CONFIRM && sheet != Sheet.TABLE) return
        when (kind) {
            Problem.Kind.BAD_TABLE -> {
                pickedTable = null
                sheet = Sheet.TABLE
            }
            Problem.Kind.EMPTY_CART, Problem.Kind.UNAVAILABLE -> close()
            else -> if (sheet == Sheet.SENDING) sheet = Sheet.CONFIRM
        }
    }

    /** 'Placed'. The success card holds for [SUCCESS_MS]. */
    fun orderPlaced(o: Order, now: Long) {
        // No sheet check, so a reply always lands. close() runs before order is set because
        // close() clears it.
        stage = Stage.MENU
        close()
        order = o
        sheet = Sheet.SUCCESS
        sheetUntil = now + SUCCESS_MS
    }

    /**
     * The waiter delivered something to the table. Takes over the page for
     * [DELIVERY_MS]. Ignored while an order is being sent.
     */
    fun delivered(d: Delivery, now: Long) {
        // Ignored while sending so the reply still finds SENDING. Over any other sheet, close()
        // drops the dish, picked table and order first.
        if (sheet == Sheet.SENDING) return
        close()
        delivery = d
        sheet = Sheet.DELIVERY
        sheetUntil = now + DELIVERY_MS
    }

    /** The delivery card is done. Idempotent. */
    fun deliveryOver() {
        if (sheet == Sheet.DELIVERY) close()
    }

    /** Whole seconds left on the success card; 0 once it has gone. */
    fun secondsLeft(now: Long): Int =
        if (sheet != Sheet.SUCCESS) 0 else ((sheetUntil - now + 999) / 1000).coerceAtLeast(0).toInt()

    /**
     * Clock tick. Closes the delivery card once it is due. Returns true when the
     * success card is due and the voice is not busy.
     */
    fun tick(now: Long, voiceBusy: Boolean): Boolean {
        if (sheet == Sheet.DELIVERY && now >= sheetUntil) close()
        // The success card is not closed here, so this returns true on every tick until the caller
        // moves on.
        return sheet == Sheet.SUCCESS && now >= sheetUntil && !voiceBusy
    }

    /** Order out or card showing: nothing else belongs on top of it. */
    private val busy: Boolean
        get() = sheet == Sheet.SENDING || sheet == Sheet.SUCCESS || sheet == Sheet.DELIVERY

    /**
     * Clears everything tied to a sheet. Stage and category stay.
     */
    private fun close() {
        sheet = Sheet.NONE
        dish = null
        dishQty = 1
        pickedTable = null
        order = null
        delivery = null
    }

    companion object {
        const val SUCCESS_MS = 15_000L
        const val DELIVERY_MS = 25_000L
    }
}
