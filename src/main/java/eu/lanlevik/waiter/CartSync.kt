package eu.lanlevik.waiter

/**
 * Держит корзину гостя: если контроллер потерял позиции, кладёт их обратно.
 *
 * Весь ввод-вывод идёт через [WaiterClient] и [log].
 */
class CartSync(
    private val client: WaiterClient,
    private val log: (String) -> Unit,
) {
    /** Последняя известная корзина. */
    private var known: Cart? = null

    /**
     * Правка корзины. Позиция, которую затеяла именно эта правка, обратно
     * не возвращается.
     */
    fun edit(session: String, lang: String, op: WaiterClient.CartOp, dish: String?, qty: Int?, note: String?, table: String?): Synced {
        val before = knownFor(session)
        val cart = client.cart(session, lang, op, dish, qty, note, table)
        known = cart
        // полная очистка: возвращать нечего
        if (op == WaiterClient.CartOp.CLEAR) return Synced(cart)
        // Passing dish keeps this edit from being undone. If it removed the last tea, the tea is
        // not put back.
        return putBack(session, lang, table, cart, lost(before, cart, dish))
    }

    /** Посмотреть корзину и сверить её с последней известной. */
    fun look(session: String, lang: String, table: String?): Synced {
        val before = knownFor(session)
        val cart = client.cart(session)
        known = cart
        return putBack(session, lang, table, cart, lost(before, cart, null))
    }

    /**
     * Заказ. Если контроллер ответил `empty_cart`, хотя у нас корзина не пуста,
     * возвращаем её позиции и пробуем заказать снова.
     */
    fun order(session: String, lang: String, table: String): Placed {
        val before = knownFor(session)
        val placed = try {
            client.order(session, lang, table)
        } catch (e: WaiterHttpException) {
            // Only empty_cart is recovered, and only when a non-empty cart of this guest is known.
            // Every other error is rethrown unchanged.
            if (e.error != "empty_cart" || before == null || before.isEmpty) throw e
            // Rebuild from an empty cart in the known currency, putting back every known line.
            val synced = putBack(session, lang, table, Cart.empty(session, lang, before.currency), before.items)
            if (synced.refused.isNotEmpty()) {
                // часть позиций не вернулась — без них не заказываем
                throw WaiterHttpException(
                    409, "unavailable",
                    "после потери корзины не вернулись: ${synced.refused.joinToString()}",
                    synced.refused,
                )
            }
            // This retry is not wrapped, so a second failure reaches the caller.
            client.order(session, lang, table)
        }
        // known changes only after a successful order. Before that, putBack may already have
        // updated it.
        known = placed.cart
        return placed
    }

    /**
     * Последняя известная корзина — только если она того же гостя.
     */
    private fun knownFor(session: String): Cart? = known?.takeIf { it.session == session }

    /**
     * Кладёт [lines] обратно в корзину; блюда, которые вернуть не удалось,
     * попадают в [Synced.refused].
     */
    private fun putBack(session: String, lang: String, table: String?, after: Cart, lines: List<CartItem>): Synced {
        var current = after
        if (lines.isEmpty()) return Synced(current)
        log("Контроллер потерял корзину гостя — возвращаю позиций: ${lines.size}")
        val refused = mutableListOf<String>()
        for (line in lines) {
            try {
                current = client.cart(
                    session, lang, WaiterClient.CartOp.SET, line.dish, line.qty, line.note, table,
                )
                // known tracks every successful line, so a failure midway still leaves known
                // matching the controller's last reply.
                known = current
            } catch (e: WaiterHttpException) {
                log("Позиция ${line.dish} не вернулась в корзину: ${e.message}")
                // A failed line does not stop the rest, and only its dish name is kept.
                refused += line.dish
            }
        }
        return Synced(current, refused)
    }

    /** Приняли корзину не из своего запроса. */
    fun heard(cart: Cart) {
        // Stored whatever the session; knownFor filters by guest later.
        known = cart
    }

    class Synced(val cart: Cart, val refused: List<String> = emptyList())

    companion object {
        /**
         * Позиции [before], которые надо вернуть: только если это тот же гость
         * и в [after] не осталось ничего, кроме [edited]. Сама [edited]
         * не возвращается.
         */
        fun lost(before: Cart?, after: Cart, edited: String?): List<CartItem> {
            // Example: before {soup×2, tea×1}, after {tea×1}, edited tea gives [soup×2]. An empty
            // after with edited null gives all of before.
            if (before == null || before.session != after.session) return emptyList()
            // Any other dish still present means the cart was not lost.
            if (after.items.any { it.dish != edited }) return emptyList()
            return before.items.filter { it.dish != edited }
        }
    }
}
