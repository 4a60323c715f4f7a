package eu.lanlevik.waiter

/**
 * Optimistic cart screen.
 *
 * The ledger keeps three things:
 *
 * 1. [server] — the last cart the server sent us. This is the truth.
 * 2. [shown]  — what we put on screen. Moves optimistically the moment a
 *    cart edit is sent, before the server has answered.
 * 3. [pending] — edits sent but not yet answered.
 *
 * The moment no edit is outstanding, [shown] equals [server] exactly, so a
 * wrong guess on screen is only visible until the server answers.
 *
 * Quantities are capped at [MAX_QTY] and cart size at [MAX_LINES] for the
 * optimistic guess.
 */
class CartLedger(initial: Cart) {

    /** The server's last answer. Source of truth; only replaced by answers. */
    var server: Cart = initial
        private set

    /** What the screen shows right now — optimistic while edits are in flight. */
    var shown: Cart = initial
        private set

    /** Edits sent but not answered. shown == server whenever this is 0. */
    private var pending = 0

    /** True when nothing is in flight, so shown can safely equal server. */
    val settled: Boolean get() = pending == 0

    /** A cart edit was just sent. Bump pending and apply it optimistically. */
    fun edit(
        op: WaiterClient.CartOp,
        dish: String?,
        qty: Int?,
        note: String?,
        r: Restaurant?,
        lang: String,
    ): Cart {
        pending += 1
        // Guesses stack on the current shown cart, so two quick edits compound before either is
        // answered.
        shown = guess(shown, op, dish, qty, note, r, lang)
        return shown
    }

    /** The server answered. Adopt its cart. When no edits remain outstanding
     *  the screen snaps to it exactly — any bad guess is corrected here. */
    fun answered(cart: Cart): Cart {
        // Never drops below zero, so an extra answer just adopts the cart.
        if (pending > 0) pending -= 1
        server = cart
        // While other edits are in flight, shown keeps its guess and server moves underneath.
        if (pending == 0) shown = cart
        return shown
    }

    /** An edit failed; drop back to the server's cart once nothing is
     *  outstanding. */
    fun failed(): Cart {
        if (pending > 0) pending -= 1
        // server is left as it was; only the guess is discarded.
        if (pending == 0) shown = server
        return shown
    }

    /** A full server cart replaced ours. Adopt it as both server and shown. */
    fun replace(cart: Cart): Cart {
        // pending is left untouched, so answers still outstanding can overwrite shown afterwards.
        server = cart
        shown = cart
        return cart
    }

    companion object {
        /** Bounds for the optimistic guess. */
        const val MAX_QTY = 20
        const val MAX_LINES = 30

        /**
         * Optimistic re-guess of a cart edit, shown until the server answers.
         * Quantities outside 0..[MAX_QTY], an ADD of less than 1, an unknown
         * or unavailable dish, or a full cart leave the cart unchanged.
         * A quantity of 0 removes the line.
         */
        fun guess(
            cart: Cart,
            op: WaiterClient.CartOp,
            dish: String?,
            qty: Int?,
            note: String?,
            r: Restaurant?,
            lang: String,
        ): Cart {
            if (op == WaiterClient.CartOp.CLEAR) return rebuilt(cart, emptyList())
            if (dish == null) return cart
            val existing = cart.items.find { it.dish == dish }
            if (op == WaiterClient.CartOp.REMOVE) {
                return rebuilt(cart, cart.items.filterNot { it.dish == dish })
            }
            val want = when (op) {
                // ADD counts on top of the dish's lines, so 3 in the cart plus 2 gives 5, and a
                // null qty means 1. Other ops need a qty or change nothing.
                WaiterClient.CartOp.ADD -> (qty ?: 1) + cart.qty(dish)
                else -> qty ?: return cart
            }
            // ADD refuses a count below 1 or a total above the cap.
            if (op == WaiterClient.CartOp.ADD &&
                (qty != null && qty < 1 || want > MAX_QTY)) return cart
            if (want < 0 || want > MAX_QTY) return cart
            // Removal needs no menu lookup, so it works even for a dish the restaurant no longer
            // lists.
            if (want == 0) return rebuilt(cart, cart.items.filterNot { it.dish == dish })
            val d = r?.dish(dish)
            if (r == null || d == null || !d.available) return cart       // unknown/sold: leave it to server

            // The line sum goes through cents, so 2.35 × 3 becomes 235 × 3 / 100 = 7.05. A null
            // note keeps the existing note and a blank one clears it.
            val line = CartItem(
                dish = dish,
                name = r.text(d.name, lang),
                qty = want,
                price = d.price,
                sum = cents(d.price) * want / 100.0,
                note = if (note != null) note.trim().takeIf { it.isNotEmpty() } else existing?.note,
            )
            if (existing == null) {
                // The line cap only blocks new dishes; changing a line already in a full cart
                // still works.
                if (cart.items.size >= MAX_LINES) return cart   // bound it
                return rebuilt(cart, cart.items + line)
            }
            // The dish's first line takes the new count; its other lines fold into it.
            return rebuilt(cart, cart.items.mapNotNull { if (it.dish != dish) it else if (it === existing) line else null })
        }

        /** Amount in integer cents. */
        private fun cents(amount: Double): Long = Math.round(amount * 100)

        /** Recompute total/count from the lines, summing in cents. */
        private fun rebuilt(cart: Cart, items: List<CartItem>): Cart {
            // Summing in cents keeps 0.10 + 0.20 at exactly 0.30.
            val totalCents = items.sumOf { cents(it.sum) }
            return cart.copy(
                items = items,
                total = totalCents / 100.0,
                count = items.sumOf { it.qty },
            )
        }
    }
}
