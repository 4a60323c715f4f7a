package eu.lanlevik.waiter

import eu.lanlevik.waiter.GuestFlow.Sheet
import eu.lanlevik.waiter.WaiterClient.CartOp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.SocketTimeoutException

/** Rules of the guest's order: sheets, session, optimistic cart, refusals, robot events. */
class OrderingRulesTest {
    private val r = Restaurant.parse(JSONObject("""{"schema":1,"id":"r1","name":"R","languages":["pl","en"],
        "tables":[{"id":"t5","label":"Stolik 5"}],"categories":[{"id":"soup"}],"dishes":[
        {"id":"zupa","category":"soup","name":{"pl":"Zupa","en":"Soup"},"price":2.35},
        {"id":"tea","category":"soup","price":0.10},{"id":"sold","category":"soup","price":1,"available":false}]}"""))

    private fun item(dish: String, qty: Int, sum: Double = 1.0) = CartItem(dish, dish, qty, sum, sum, null)
    private fun cart(session: String, vararg items: CartItem) =
        Cart(session, null, "pl", items.toList(), items.sumOf { it.sum }, "PLN", items.sumOf { it.qty })
    private val o7 = Order("o1", 7, "t5", "pl", listOf(OrderItem("zupa", mapOf("pl" to "Zupa"), 2, 2.35, null),
        OrderItem("gone", mapOf("en" to "Gone"), 1, 1.0, null)), 5.7, "PLN", "new")
    private fun sending() = GuestFlow().apply { checkout(false, "t5"); toConfirm(); send() }

    /** Checkout needs a cart and a table; one confirm sends once, to the table picked. */
    @Test fun checkoutTableConfirmSend() {
        val f = GuestFlow()
        assertFalse(f.checkout(cartEmpty = true, table = "t5"))
        f.pickTable("t5")  // outside the table step: dropped
        assertNull(f.pickedTable)
        assertTrue(f.checkout(cartEmpty = false, table = null))
        assertFalse(f.toConfirm())  // no table yet
        f.pickTable("t5")
        assertTrue(f.toConfirm())
        f.back()  // back to the tables keeps the pick
        assertEquals(Sheet.TABLE to "t5", f.sheet to f.pickedTable)
        assertTrue(f.toConfirm())
        assertEquals("t5", f.send())
        assertNull(f.send())
        f.back()  // nothing backs out of sending
        assertEquals(Sheet.SENDING, f.sheet)
        assertEquals("t9", GuestFlow().run { checkout(false, "t9"); toConfirm(); send() })  // preselected
    }

    /** A refusal moves the sheet to where the guest can act; none once the sheet is gone. */
    @Test fun refusalMovesSheet() {
        sending().apply { problem(Problem.Kind.BAD_TABLE); assertEquals(Sheet.TABLE to null, sheet to pickedTable) }
        sending().apply { problem(Problem.Kind.OFFLINE); assertEquals("t5", send()) }
        for (k in listOf(Problem.Kind.EMPTY_CART, Problem.Kind.UNAVAILABLE))
            sending().apply { problem(k); assertEquals(Sheet.NONE, sheet) }
        sending().apply { orderPlaced(o7, 0); problem(Problem.Kind.BAD_TABLE); assertEquals(Sheet.SUCCESS, sheet) }
    }

    /** 'Placed': the success card holds off the rest and counts down to welcome. */
    @Test fun successCountdownBackToWelcome() {
        val f = sending()
        f.orderPlaced(o7, 1_000)
        assertEquals(Sheet.SUCCESS to 7, f.sheet to f.order?.number)
        assertFalse(f.openDish("zupa", "soup"))
        assertEquals(15, f.secondsLeft(1_000))
        assertEquals(1, f.secondsLeft(15_999))
        assertFalse(f.tick(15_999, voiceBusy = false))
        assertFalse(f.tick(16_000, voiceBusy = true))
        assertTrue(f.tick(16_000, voiceBusy = false))
        f.toWelcome()
        assertEquals(GuestFlow.Stage.WELCOME to Sheet.NONE, f.stage to f.sheet)
        assertNull(f.order)
    }

    /** A delivery card waits for a send to finish, outlives the welcome page and closes on time. */
    @Test fun deliveryCard() {
        val d = GuestFlow.Delivery("Stolik 5", listOf("2 × Zupa"), "pl")
        val f = sending()
        f.delivered(d, 0)
        assertEquals(Sheet.SENDING, f.sheet)
        f.problem(Problem.Kind.EMPTY_CART)
        f.delivered(d, 0)
        f.toWelcome()
        f.tick(GuestFlow.DELIVERY_MS - 1, false)
        assertEquals(Sheet.DELIVERY, f.sheet)
        f.tick(GuestFlow.DELIVERY_MS, false)
        assertEquals(Sheet.NONE, f.sheet)
    }

    /** The dish card: quantity 1..20 counting what the cart holds; not over the table step. */
    @Test fun dishCardQuantity() {
        val f = GuestFlow()
        assertTrue(f.openDish("zupa", "soup"))
        f.stepDishQty(5, inCart = 18)
        assertEquals(2, f.dishQty)
        f.stepDishQty(-9, inCart = 0)
        assertEquals(1, f.dishQty)
        f.stepDishQty(1, inCart = 25)
        assertEquals(1, f.dishQty)
        f.back()
        f.checkout(false, "t5")
        assertFalse(f.openDish("zupa", null))
        assertEquals(Sheet.TABLE, f.sheet)
    }

    /** An idle session resets once, IDLE_MS after its last touch, and only when used. */
    @Test fun sessionIdleReset() {
        var n = 0
        val s = GuestSession(newId = { "s${n++}" })
        assertFalse(s.tick(10 * GuestSession.IDLE_MS))
        s.lang = "en"
        s.touch(1_000)
        assertFalse(s.tick(1_000 + GuestSession.IDLE_MS - 1))
        assertTrue(s.tick(1_000 + GuestSession.IDLE_MS))
        assertEquals("s1" to null, s.id to s.lang)
        assertFalse(s.tick(100 * GuestSession.IDLE_MS))
    }

    /** The guest's table wins over the robot's; a reset replaces only the guest's choice. */
    @Test fun sessionTable() {
        val s = GuestSession(newId = { "x" })
        s.robotAt("t3")
        s.chooseTable("t5")
        assertEquals("t5", s.table)
        s.reset()
        assertEquals("t3", s.table)
        s.reset("t7")
        assertEquals("t7", s.table)
    }

    /** Guesses show while edits are out; the screen snaps to the server once the last settles. */
    @Test fun ledgerSettles() {
        val l = CartLedger(cart("s"))
        l.edit(CartOp.ADD, "zupa", 1, null, r, "pl")
        l.edit(CartOp.ADD, "tea", 2, null, r, "pl")
        assertEquals(3, l.answered(cart("s", item("zupa", 1))).count)  // one still out: the guess stays
        val truth = cart("s", item("zupa", 1), item("tea", 1))
        assertEquals(truth, l.answered(truth))
        l.edit(CartOp.CLEAR, null, null, null, r, "pl")
        l.edit(CartOp.ADD, "zupa", 1, null, r, "pl")
        assertEquals(1, l.failed().count)
        assertEquals(truth, l.failed())  // nothing out: back to the server's
        val placed = cart("s")
        l.replace(placed)
        assertEquals(placed to placed, l.server to l.shown)
    }

    /** The optimistic guess follows the server's cart rules. */
    @Test fun ledgerGuess() {
        fun g(c: Cart, op: CartOp, dish: String?, qty: Int?, note: String? = null) =
            CartLedger.guess(c, op, dish, qty, note, r, "en")
        val one = g(cart("s"), CartOp.ADD, "zupa", null, " hot ")
        assertEquals(listOf(Triple("Soup", 1, "hot")), one.items.map { Triple(it.name, it.qty, it.note) })
        val three = g(one, CartOp.ADD, "zupa", 2)
        assertEquals(3 to "hot", three.items.single().qty to three.items[0].note)
        assertNull(g(three, CartOp.SET, "zupa", 3, " ").items[0].note)
        val withTea = g(three, CartOp.SET, "tea", 2)
        assertEquals(7.25 to 5, withTea.total to withTea.count)
        for ((op, dish, qty) in listOf(Triple(CartOp.ADD, "zupa", 18), Triple(CartOp.ADD, "zupa", 0),
                Triple(CartOp.SET, "zupa", 21), Triple(CartOp.ADD, "sold", 1), Triple(CartOp.ADD, "nope", 1)))
            assertEquals("$op $dish $qty", three, g(three, op, dish, qty))
        assertEquals(three.items, g(withTea, CartOp.REMOVE, "tea", null).items)
        assertEquals(0 to 0.0, g(withTea, CartOp.CLEAR, null, null).let { it.count to it.total })
        // a full cart takes no new dish, but its lines still change
        val full = cart("s", *Array(CartLedger.MAX_LINES - 1) { item("d$it", 1) } + item("zupa", 1))
        assertEquals(full, g(full, CartOp.ADD, "tea", 1))
        assertEquals(2, g(full, CartOp.ADD, "zupa", 1).items.last().qty)
    }

    /** Lines are put back only for the same guest, when nothing but the edited dish is left. */
    @Test fun lostCart() {
        val before = cart("s", item("soup", 2), item("tea", 1))
        val none = emptyList<CartItem>()
        assertEquals(listOf("soup"), CartSync.lost(before, cart("s", item("tea", 1)), "tea").map { it.dish })
        assertEquals(before.items, CartSync.lost(before, cart("s"), null))
        assertEquals(none, CartSync.lost(before, cart("other"), null))
        assertEquals(none, CartSync.lost(null, cart("s"), null))
        assertEquals(none, CartSync.lost(before, cart("s", item("soup", 1)), "tea"))
    }

    /** Server error codes pick the banner; other answers are refusals, network faults offline. */
    @Test fun problemKinds() {
        fun kind(t: Throwable) = Problem.of(t).kind
        assertEquals(Problem.Kind.EMPTY_CART, kind(WaiterHttpException(409, "empty_cart", "m")))
        assertEquals(Problem.Kind.BAD_TABLE, kind(WaiterHttpException(400, "bad_table", "m")))
        val u = Problem.of(WaiterHttpException(409, "unavailable", "m", listOf("zupa")))
        assertEquals(Problem.Kind.UNAVAILABLE to listOf("zupa"), u.kind to u.dishes)
        assertEquals(Problem.Kind.REFUSED, kind(WaiterHttpException(500, null, "m")))
        assertEquals(Problem.Kind.OFFLINE, kind(SocketTimeoutException("t")))
        assertEquals(Problem.Kind.REFUSED, kind(IllegalStateException("x")))
    }

    /** An arrival takes an order by its kind, or with no kind at a table with nothing to bring. */
    @Test fun arrivalTakesOrder() {
        fun takes(rest: String) = WaiterEvent.takesOrder(WaiterEvent.parse(JSONObject("""{"seq":1$rest}"""), "http://h")!!)
        assertTrue(takes(""","type":"arrived","kind":"take_order","orders":["o1"]"""))
        assertTrue(takes(""","type":"arrived","table":"t5""""))
        assertFalse(takes(""","type":"arrived","table":"t5","orders":[{"id":"o1"}]"""))
        assertFalse(takes(""","type":"arrived","table":"t5","speech":{"pl":{"text":"x"}}"""))
        assertFalse(takes(""","type":"arrived""""))
        assertFalse(takes(""","type":"left","table":"t5""""))
    }

    /** Events without a seq are dropped, the rest sorted by seq; orders read as ids or objects. */
    @Test fun stateEvents() {
        val s = WaiterState.parse(JSONObject("""{"events":[{"seq":5},{"type":"arrived"},{"seq":-1},7,
            {"seq":2,"orders":["o1",{"id":"o2"},{}]}]}"""), "http://h", null)
        assertEquals(listOf(2L, 5L), s.events.map { it.seq })
        assertEquals(listOf("o1", "o2"), s.events[0].orders)
    }

    /** Order lines and table labels fall back when the restaurant lacks the dish or table. */
    @Test fun orderTextFallbacks() {
        assertEquals(listOf("2 × Soup", "1 × Gone"), GuestModel.orderLines(r, o7, "en"))
        assertEquals(listOf("2 × Zupa", "1 × Gone"), GuestModel.orderLines(null, o7, "en"))
        assertEquals(listOf("Stolik 5", "t8", null), listOf("t5", "t8", null).map { GuestModel.tableLabel(r, it) })
    }
}
