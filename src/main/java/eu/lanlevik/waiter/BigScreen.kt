package eu.lanlevik.waiter

/**
 * The public big screen: what the robot wants the room to know.
 *
 * Pure data, no clock and no Android - the picture shown is a function of the venue, the audience
 * language and the time you pass in. Everything that picks a frame lives here.
 *
 * Sources, in order of precedence:
 *  - an order card, held until its time runs out
 *  - commands: dishes spotted on top of the promos, held for [HOLD_MS]
 *  - the venue: promos rotating, or its name and tagline when there are none
 * Driving only switches the kind of the venue's frames.
 */
class BigScreen {

  /** The frame currently shown. */
  var frame: BigFrame = BigFrame(BigFrame.NONE, null, null, null, null, 0)
    private set

  private var restaurant: Restaurant? = null
  private var lang: String? = null
  private var spot: List<Slide> = emptyList()
  private var spotIndex = 0
  private var spotSince = 0L
  private var spotUntil = 0L
  private var driving = false

  // An order card, shown ahead of everything else until [cardUntil].
  private var card: BigFrame? = null
  private var cardUntil = 0L

  // The venue's promos as slides, rotating from [slideSince] on, each for its own duration.
  private var promos: List<Slide> = emptyList()
  private var index = 0
  private var slideSince = 0L

  // Bumped each time the visible frame changes, never otherwise.
  private var token = 0L

  /** Which venue is at the table. The promos follow it; if it changes, they start from the top. */
  fun setRestaurant(r: Restaurant?, now: Long): BigFrame {
    // Compared by identity, so passing the same instance again keeps the rotation and any
    // spotlight or card untouched.
    if (r === restaurant) return frame
    restaurant = r
    // Spotted dishes and an order card belong to the old venue, so both go before the promos are
    // rebuilt.
    spot = emptyList()
    card = null
    rebuild(now)
    return tick(now)
  }

  /** Switch the audience language; promos and spotted dishes are rebuilt in it. */
  fun setLang(l: String?, now: Long): BigFrame {
    if (l == lang) return frame
    lang = l
    // Keep WHICH dishes are spotted: relanguaging the name must not wipe the photos on top.
    val spotted = spot.mapNotNull { it.dish }
    // The restaurant is unchanged, so every spotted id still resolves. Only the words change, and
    // the spotlight keeps its index and timers.
    rebuild(now, keepIndex = true)
    if (spotted.isNotEmpty()) spot = spotted.mapNotNull(::dishSlide)
    return tick(now)
  }

  /** The robot started or stopped driving: the venue's frames switch their kind. */
  fun setDriving(on: Boolean, now: Long): BigFrame {
    // No early return: tick only bumps the token if the kind of the frame actually shown changes.
    driving = on
    return tick(now)
  }

  /**
   * A command pointed at dishes. The venue keeps playing; these rotate over the current promo for
   * [holdMs]. Re-spotting replaces the list (and its timer) instead of stacking on the old one, and
   * an id the menu does not hold draws nothing - see [dishSlide].
   */
  fun spotlight(dishes: List<String>, now: Long, holdMs: Long = HOLD_MS): BigFrame {
    // Duplicates are dropped so one dish never takes two turns in the rotation.
    val shots = dishes.distinct().mapNotNull(::dishSlide)
    // A list with no known dish leaves the current spotlight and its timer running.
    if (shots.isEmpty()) return frame
    spot = shots
    spotIndex = 0
    spotSince = now
    spotUntil = now + holdMs
    return tick(now)
  }

  fun clearSpotlight(now: Long): BigFrame {
    spot = emptyList()
    return tick(now)
  }

  /** An order card: a picture-less text card held in front of everything for [holdMs]. */
  fun card(kicker: String?, title: String, lines: List<String>, footer: String?, now: Long, holdMs: Long): BigFrame {
    // Without a venue there is no screen to show it on.
    if (restaurant == null) return frame
    card = BigFrame(BigFrame.ORDER, null, title, null, null, token, kicker = kicker, lines = lines, footer = footer)
    cardUntil = now + holdMs
    return tick(now)
  }

  fun clearCard(now: Long): BigFrame {
    card = null
    return tick(now)
  }

  /** The promos drift forward even when nobody speaks, so ask again once the current one is due. */
  fun tick(now: Long): BigFrame {
    // Expiry is checked before picking, so an order card or spotlight never shows at or after its
    // end time.
    if (spot.isNotEmpty() && now >= spotUntil) spot = emptyList()
    if (card != null && now >= cardUntil) card = null
    val held = card
    val next = when {
      // An order card goes ahead of everything else.
      held != null -> held
      // A spotted dish interrupts the promos, one shot every [DISH_MS].
      spot.isNotEmpty() -> {
        // Catch up on every shot missed since the last tick.
        while (spot.size > 1 && now - spotSince >= DISH_MS) { spotIndex = (spotIndex + 1) % spot.size; spotSince += DISH_MS }
        of(spot[spotIndex], BigFrame.DISH)
      }
      promos.isNotEmpty() -> {
        // Walk the rotation forward from wherever we last drew - never from zero.
        while (promos.size > 1 && now - slideSince >= promos[index].durationMs) {
          slideSince += promos[index].durationMs
          index = (index + 1) % promos.size
        }
        of(promos[index], if (driving) BigFrame.DRIVING else BigFrame.IDLE)
      }
      else -> {
        val r = restaurant
        if (r == null) BigFrame(BigFrame.NONE, null, null, null, null, token)
        else BigFrame(
          if (driving) BigFrame.DRIVING else BigFrame.IDLE,
          null, r.name, null, null, token, subtitle = r.text(r.tagline, lang).ifEmpty { null },
        )
      }
    }
    // The token is ignored in the comparison, including the one stamped when a card is built, so
    // it only grows when something visible changes.
    if (next.copy(token = 0) != frame.copy(token = 0)) {
      token++
      frame = next.copy(token = token)
    }
    return frame
  }

  private fun of(s: Slide, kind: String) =
    BigFrame(kind, s.image, s.title, s.price, s.dish, token, kicker = s.kicker, subtitle = s.subtitle)

  private fun rebuild(now: Long, keepIndex: Boolean = false) {
    val r = restaurant
    promos = if (r == null) emptyList() else r.promos.mapNotNull { p ->
      val dish = r.dish(p.dish)
      val image = p.image ?: dish?.image
      val promoTitle = r.text(p.title, lang).ifEmpty { null }
      val dishName = dish?.let { r.text(it.name, lang) }
      // The promo's own title wins; the dish name stands in when it has none.
      val title = promoTitle ?: dishName
      // Nothing to show without a picture or a title.
      if (image == null && title == null) null
      else Slide(image, title,
        dish?.let { GuestWords.money(it.price, r.currency, r.language(lang)) },
        dish = dish?.id,
        durationMs = p.durationS * 1000L,
        // Without a photo the venue's name heads the slide.
        kicker = r.name.takeIf { image == null },
        // Under a promo's own title, the name of the dish it is about.
        subtitle = if (promoTitle != null) dishName else null,
      ) }
    // The index is reset when it is no longer valid, for example when a language change yields
    // fewer slides.
    if (!keepIndex || index >= promos.size) { index = 0; slideSince = now }
  }

  /** The shot a spotlight rotates for one dish, or null for an id the menu does not hold. */
  private fun dishSlide(id: String): Slide? {
    val r = restaurant ?: return null
    val d = r.dish(id) ?: return null
    return Slide(
      image = d.image,
      title = r.text(d.name, lang),
      price = GuestWords.money(d.price, r.currency, r.language(lang)),
      dish = d.id,
      durationMs = DISH_MS,
    )
  }

  private class Slide(
    val image: String?,
    val title: String?,
    val price: String?,
    val dish: String?,
    val durationMs: Long,
    val kicker: String? = null,
    val subtitle: String? = null,
  )

  companion object {
    /** How long a spotlight holds the room by default. */
    const val HOLD_MS = 30_000L

    /** How long each spotted dish stays before the next one. */
    const val DISH_MS = 6_000L
  }
}
