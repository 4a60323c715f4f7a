package eu.lanlevik.waiter

/**
 * Stateless: turns restaurant data and guest state into display text for one language.
 */
object GuestModel {
    /** How long a welcome card holds before cycling to the next language. */
    const val WELCOME_PAGE_MS = 6000L
    /** Render a dish for the guest. */
    fun card(r: Restaurant, d: Dish, lang: String): DishCard {
        // An empty result shows the ask text instead of a list.
        val alg = GuestWords.allergens(d.allergens, GuestText.column(lang))
        return DishCard(
            id = d.id,
            name = r.text(d.name, lang),
            desc = r.text(d.desc, lang),
            price = GuestWords.money(d.price, r.currency, lang),
            tags = d.tags.map { GuestWords.tag(it, GuestText.column(lang)) },
            allergens = if (alg.isEmpty()) GuestText.of(GuestText.W.ALLERGENS_ASK, lang)
                       else "${GuestText.of(GuestText.W.ALLERGENS, lang)}: ${alg.joinToString(", ")}",
            // everything known gets shown; what is missing gets asked about
            allergensNote = if (alg.isEmpty()) null
                            else GuestText.of(GuestText.W.ASK_STAFF, lang),
            available = d.available,
            image = d.image,
            glyph = Glyph.of(r.category(d.category)),
            unitPrice = d.price,
        )
    }

    /**
     * No category open means no cards.
     */
    fun cards(r: Restaurant, categoryId: String?, lang: String): List<DishCard> =
        if (categoryId == null) emptyList() else r.dishesOf(categoryId).map { card(r, it, lang) }

    /** Falls back to the name the cart item carries when the dish is gone. */
    fun cartLines(r: Restaurant?, cart: Cart, lang: String): List<CartLine> =
        cart.items.map { ci ->
            val d = r?.dish(ci.dish)
            CartLine(
                dish = ci.dish,
                name = if (r != null && d != null) r.text(d.name, lang) else ci.name,
                note = ci.note,
                qty = ci.qty,
                sum = money(r, cart.currency, ci.sum, lang),
            )
        }

    /** One line per item: quantity and name. */
    fun orderLines(r: Restaurant?, order: Order, lang: String): List<String> =
        order.items.map { i ->
            val d = r?.dish(i.dish)
            // Fallback order: the restaurant's name, then the guest's language, the order's
            // language, any language, and last the dish id.
            val name = if (r != null && d != null) r.text(d.name, lang)
                       else i.name[lang] ?: i.name[order.lang] ?: i.name.values.firstOrNull() ?: i.dish
            GuestText.times(i.qty, name)
        }

    /** Never more than [max] lines; the lines cut are counted in the last one. */
    fun capped(lines: List<String>, max: Int, lang: String): List<String> =
        if (lines.size <= max) lines
        else lines.take(max - 1) +
            GuestText.of(GuestText.W.MORE_LINES, lang, GuestText.positions(lines.size - (max - 1), lang))

    /** Trimmed. An empty [currency] falls back to the restaurant's. */
    fun money(r: Restaurant?, currency: String, amount: Double, lang: String): String =
        GuestWords.money(amount, currency.ifEmpty { r?.currency.orEmpty() }, lang).trim()

    /** The sheet's summary line: table, positions, the total. */
    fun orderSummary(r: Restaurant?, order: Order, lang: String): String {
        val parts = listOf(
            tableLabel(r, order.table)?.let { GuestText.of(GuestText.W.TABLE, lang, it) },
            GuestText.positions(order.items.sumOf { it.qty }, lang),
            money(r, order.currency, order.total, lang),
        )
        // A missing table label drops that part rather than leaving an empty slot.
        return parts.filterNotNull().joinToString(" \u00B7 ")
    }

    /**
     * Falls back to the raw id when there is no restaurant or no such table. Null only for a null
     * id.
     */
    fun tableLabel(r: Restaurant?, id: String?): String? =
        if (id == null) null else r?.table(id)?.label ?: id

    /** One card per language the restaurant offers. */
    fun welcomePages(r: Restaurant): List<WelcomePage> =
        r.languages.map { lang ->
            WelcomePage(
                lang = lang,
                greeting = r.text(r.greeting, lang),
                tagline = r.text(r.tagline, lang),
                cta = GuestText.of(GuestText.W.TAP_TO_ORDER, lang),
            )
        }

    /** Which card is showing at [elapsedMs]. */
    fun welcomeIndex(pages: Int, elapsedMs: Long, pageMs: Long = WELCOME_PAGE_MS): Int =
        if (pages <= 0) 0 else ((elapsedMs.coerceAtLeast(0) / pageMs) % pages).toInt()
}
