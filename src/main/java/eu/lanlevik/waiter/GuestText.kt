/*
 * Looks up guest-facing text by a W key and a language code, first narrowing a null or unsupported
 * code to the English column through column. Templates hold one %s slot, which is filled by plain
 * text replacement. Counted phrases pass the number through form, which picks one of three noun
 * forms by the language's rule. Other helpers add the language's quotation marks, quantity
 * prefixes, the delivery title and a sentence for each Problem kind. All tables are fixed when the
 * object initialises and nothing is mutated afterwards, so the language code passed in is the only
 * input besides the arguments.
 */
package eu.lanlevik.waiter

/**
 * Guest-facing text, grouped per word with one column per language. A language
 * outside [LANGUAGES] reads in [FALLBACK].
 *
 * Counting a NUMBER is done where the number is ([positions], [backIn]): the form
 * ([form]) follows the language's own rule and picks [Noun.one] / [Noun.few] / [Noun.many].
 */
object GuestText {

    /** The languages that have a column in every row. */
    val LANGUAGES = listOf("pl", "en", "uk", "ru", "de")

    /** The column used for any language not in [LANGUAGES]. */
    const val FALLBACK = "en"

    /**
     * Builds one row with exactly the five keys listed in LANGUAGES, so the second getValue in of
     * never misses for a code returned by column; a language added to LANGUAGES needs a parameter
     * here as well, or lookups for it will throw.
     */
    private fun row(
        pl: String, en: String, uk: String, ru: String, de: String,
    ) = mapOf("pl" to pl, "en" to en, "uk" to uk, "ru" to ru, "de" to de)

    /** Every guest-facing phrase. Polish first. */
    private val WORDS: Map<W, Map<String, String>> = mapOf(
        W.TAP_TO_ORDER to row(
            "Dotknij, aby zamówić", "Tap to order",
            "Торкніться, щоб замовити", "Коснитесь, чтобы заказать", "Zum Bestellen tippen",
        ),
        W.YOUR_ORDER to row(
            "Twoje zamówienie", "Your order",
            "Ваше замовлення", "Ваш заказ", "Ihre Bestellung",
        ),
        W.CART_EMPTY to row(
            "Jeszcze nic tu nie ma", "Nothing here yet",
            "Тут поки порожньо", "Здесь пока пусто", "Noch nichts ausgewählt",
        ),
        W.CART_HINT to row(
            "Dotknij dania albo powiedz, na co masz ochotę",
            "Tap a dish or just say what you fancy",
            "Торкніться страви або скажіть, чого бажаєте",
            "Коснитесь блюда или скажите, чего хочется",
            "Tippen Sie auf ein Gericht oder sagen Sie, worauf Sie Lust haben",
        ),
        W.TOTAL to row("Razem", "Total", "Разом", "Итого", "Summe"),
        W.ORDER to row("Zamawiam", "Order", "Замовити", "Заказать", "Bestellen"),
        W.CLEAR to row("Wyczyść", "Clear", "Очистити", "Очистить", "Leeren"),
        W.ADD to row("Dodaj", "Add", "Додати", "Добавить", "Hinzufügen"),
        W.ALLERGENS to row(
            "Alergeny", "Allergens", "Алергени", "Аллергены", "Allergene",
        ),
        W.ASK_STAFF to row(
            "Szczegóły u obsługi", "Ask our staff for details",
            "Деталі — у персоналу", "Подробности — у персонала", "Details beim Servicepersonal",
        ),
        W.ALLERGENS_ASK to row(
            "Informacji o alergenach udzieli obsługa",
            "Please ask our staff about allergens",
            "Про алергени запитайте, будь ласка, у персоналу",
            "Об аллергенах спросите, пожалуйста, у персонала",
            "Auskunft zu Allergenen gibt unser Servicepersonal",
        ),
        W.UNAVAILABLE to row(
            "Chwilowo niedostępne", "Currently unavailable",
            "Тимчасово немає", "Временно нет", "Zurzeit nicht verfügbar",
        ),
        W.CHOOSE_TABLE to row(
            "Wybierz stolik", "Choose your table",
            "Оберіть столик", "Выберите столик", "Wählen Sie Ihren Tisch",
        ),
        W.TABLE to row(
            "Stolik %s", "Table %s", "Столик %s", "Столик %s", "Tisch %s",
        ),
        W.NEXT to row("Dalej", "Continue", "Далі", "Далее", "Weiter"),
        W.BACK to row("Wróć", "Back", "Назад", "Назад", "Zurück"),
        W.CLOSE to row("Zamknij", "Close", "Закрити", "Закрыть", "Schließen"),
        W.CONFIRM_TITLE to row(
            "Potwierdź zamówienie", "Confirm your order",
            "Підтвердьте замовлення", "Подтвердите заказ", "Bestellung bestätigen",
        ),
        W.CONFIRM to row(
            "Potwierdzam", "Confirm", "Підтверджую", "Подтверждаю", "Bestätigen",
        ),
        W.SENDING to row(
            "Wysyłam zamówienie…", "Sending your order…",
            "Надсилаю замовлення…", "Отправляю заказ…", "Bestellung wird gesendet…",
        ),
        W.THANKS to row(
            "Dziękujemy!", "Thank you!", "Дякуємо!", "Спасибо!", "Vielen Dank!",
        ),
        W.ORDER_NUMBER to row(
            "Zamówienie nr %s", "Order no. %s",
            "Замовлення № %s", "Заказ № %s", "Bestellung Nr. %s",
        ),
        W.ORDER_IN_KITCHEN to row(
            "Zamówienie jest już w kuchni", "Your order is with the kitchen",
            "Замовлення вже на кухні", "Заказ уже на кухне", "Ihre Bestellung ist in der Küche",
        ),
        W.NEW_ORDER to row(
            "Nowe zamówienie", "New order",
            "Нове замовлення", "Новый заказ", "Neue Bestellung",
        ),
        W.DELIVERY to row(
            "Państwa zamówienie", "Your order is here",
            "Ваше замовлення", "Ваш заказ", "Ihre Bestellung",
        ),
        W.ENJOY to row(
            "Smacznego!", "Enjoy your meal!",
            "Смачного!", "Приятного аппетита!", "Guten Appetit!",
        ),
        W.MIC_IDLE to row(
            "Dotknij i mów", "Tap and speak",
            "Торкніться і говоріть", "Коснитесь и говорите", "Tippen und sprechen",
        ),
        W.MIC_LISTENING to row(
            "Słucham…", "Listening…", "Слухаю…", "Слушаю…", "Ich höre zu…",
        ),
        W.MIC_THINKING to row(
            "Chwileczkę…", "One moment…", "Хвилинку…", "Минутку…", "Einen Moment…",
        ),
        W.MIC_SPEAKING to row(
            "Dotknij, aby przerwać", "Tap to interrupt",
            "Торкніться, щоб перервати", "Коснитесь, чтобы прервать", "Zum Unterbrechen tippen",
        ),
        W.NOT_HEARD to row(
            "Nic nie usłyszałem. Dotknij mikrofonu i powiedz jeszcze raz.",
            "I didn't catch that. Tap the microphone and try again.",
            "Я нічого не почув. Торкніться мікрофона і скажіть ще раз.",
            "Я ничего не услышал. Коснитесь микрофона и скажите ещё раз.",
            "Ich habe nichts gehört. Tippen Sie auf das Mikrofon und versuchen Sie es noch einmal.",
        ),
        W.OFFLINE to row(
            "Brak połączenia", "No connection",
            "Немає з’єднання", "Нет соединения", "Keine Verbindung",
        ),
        W.OFFLINE_HINT to row(
            "Zamówienie przyjmie obsługa. Menu można nadal przeglądać.",
            "Our staff will take your order. You can still browse the menu.",
            "Замовлення прийме персонал. Меню можна переглядати далі.",
            "Заказ примет персонал. Меню можно смотреть дальше.",
            "Unser Servicepersonal nimmt Ihre Bestellung auf. Die Karte können Sie weiter ansehen.",
        ),
        W.EMPTY_CART to row(
            "Najpierw wybierz coś z menu", "Please choose something from the menu first",
            "Спершу оберіть щось із меню", "Сначала выберите что-нибудь из меню",
            "Bitte wählen Sie zuerst etwas aus der Karte",
        ),
        W.BAD_TABLE to row(
            "Wybierz stolik, aby zamówić", "Please choose your table to order",
            "Оберіть столик, щоб замовити", "Выберите столик, чтобы заказать",
            "Bitte wählen Sie zuerst Ihren Tisch",
        ),
        W.UNAVAILABLE_DISHES to row(
            "Niestety, dziś nie ma: %s", "Sorry, not available today: %s",
            "На жаль, сьогодні немає: %s", "К сожалению, сегодня нет: %s",
            "Heute leider nicht verfügbar: %s",
        ),
        W.UNAVAILABLE_DISH to row(
            "Niestety, tego dania dziś nie ma",
            "Sorry, this dish is not available today",
            "На жаль, цієї страви сьогодні немає",
            "К сожалению, этого блюда сегодня нет",
            "Dieses Gericht ist heute leider nicht verfügbar",
        ),
        W.NO_MIC to row(
            "Mikrofon jest wyłączony. Zamów, dotykając ekranu.",
            "The microphone is off. Please order by touch.",
            "Мікрофон вимкнено. Замовте, торкаючись екрана.",
            "Микрофон выключен. Закажите касанием экрана.",
            "Das Mikrofon ist aus. Bitte bestellen Sie per Touch.",
        ),
        W.VOICE_FAILED to row(
            "Nie udało się. Powiedz jeszcze raz albo zamów dotykiem.",
            "That didn't work. Please say it again or order by touch.",
            "Не вдалося. Скажіть ще раз або замовте дотиком.",
            "Не получилось. Скажите ещё раз или закажите касанием.",
            "Das hat nicht geklappt. Bitte noch einmal sagen oder per Touch bestellen.",
        ),
        W.REFUSED to row(
            "Nie udało się. Proszę zwrócić się do obsługi.",
            "Something went wrong. Please ask our staff.",
            "Не вдалося. Зверніться, будь ласка, до персоналу.",
            "Не получилось. Обратитесь, пожалуйста, к персоналу.",
            "Das hat nicht geklappt. Bitte wenden Sie sich an unser Servicepersonal.",
        ),
        W.ROBOT_MOVING to row(
            "Uwaga, robot jedzie", "Careful, the robot is moving",
            "Обережно, робот їде", "Осторожно, робот едет", "Achtung, der Roboter fährt",
        ),
        W.MAKE_WAY to row(
            "Proszę zrobić miejsce dla robota", "Please make way for the robot",
            "Будь ласка, дайте роботу дорогу", "Пожалуйста, дайте роботу дорогу",
            "Bitte machen Sie dem Roboter Platz",
        ),
        W.MORE_LINES to row(
            "i jeszcze %s", "and %s more", "і ще %s", "и ещё %s", "und %s weitere",
        ),
    )

    /** A counted noun's three forms, in the order [form] returns them. */
    private class Noun(val one: String, val few: String, val many: String)

    /** "pozycja" / "pozycje" / "pozycji" and their counterparts per language. */
    private val POSITIONS = mapOf(
        "pl" to Noun("pozycja", "pozycje", "pozycji"),
        "en" to Noun("item", "items", "items"),
        "uk" to Noun("позиція", "позиції", "позицій"),
        "ru" to Noun("позиция", "позиции", "позиций"),
        "de" to Noun("Position", "Positionen", "Positionen"),
    )

    /**
     * Seconds in the accusative-like form that fits after "za" / "через" in BACK_IN, e.g. pl 30 →
     * "30 sekund", 2 → "2 sekundy", 1 → "1 sekundę".
     */
    private val SECONDS = mapOf(
        "pl" to Noun("sekundę", "sekundy", "sekund"),
        "en" to Noun("second", "seconds", "seconds"),
        "uk" to Noun("секунду", "секунди", "секунд"),
        "ru" to Noun("секунду", "секунды", "секунд"),
        "de" to Noun("Sekunde", "Sekunden", "Sekunden"),
    )

    /**
     * A plain row rather than a W entry, because backIn fills its slot with a counted phrase
     * instead of a caller's value.
     */
    private val BACK_IN = row(
        "Powrót na początek za %s", "Back to the start in %s",
        "Повернення на початок через %s", "Возврат в начало через %s",
        "Zurück zum Start in %s",
    )

    /** Each language's name in that language itself. The list is wider than [LANGUAGES]. */
    private val LANGUAGE_NAMES = mapOf(
        "pl" to "Polski",
        "en" to "English",
        "uk" to "Українська",
        "ru" to "Русский",
        "de" to "Deutsch",
        "cs" to "Čeština",
        "sk" to "Slovenčina",
        "lt" to "Lietuvių",
        "es" to "Español",
        "fr" to "Français",
        "it" to "Italiano",
    )

    /**
     * Every constant must have a row in WORDS, or of throws NoSuchElementException from getValue
     * for that word; all only returns {} in that case.
     */
    enum class W {
        TAP_TO_ORDER, YOUR_ORDER, CART_EMPTY, CART_HINT, TOTAL,
        ORDER, CLEAR, ADD, ALLERGENS, ASK_STAFF, ALLERGENS_ASK, UNAVAILABLE,
        CHOOSE_TABLE, TABLE, NEXT, BACK, CLOSE,
        CONFIRM_TITLE, CONFIRM, SENDING, THANKS, ORDER_NUMBER, ORDER_IN_KITCHEN,
        NEW_ORDER, DELIVERY, ENJOY,
        MIC_IDLE, MIC_LISTENING, MIC_THINKING, MIC_SPEAKING, NOT_HEARD,
        OFFLINE, OFFLINE_HINT, EMPTY_CART, BAD_TABLE,
        UNAVAILABLE_DISHES, UNAVAILABLE_DISH, NO_MIC, VOICE_FAILED, REFUSED,
        ROBOT_MOVING, MAKE_WAY, MORE_LINES,
    }

    /** Keep only a language we actually carry — anything else reads in [FALLBACK]. */
    fun column(lang: String?): String = if (lang != null && lang in LANGUAGES) lang else FALLBACK

    /**
     * Narrows the language first, so the inner getValue always finds a column; only a W without a
     * WORDS row can make this throw.
     */
    fun of(word: W, lang: String?): String = WORDS.getValue(word).getValue(column(lang))

    /** [of] with its one `%s` filled in. */
    fun of(word: W, lang: String?, value: String): String =
        of(word, lang).replace("%s", value)

    /** Every column for [word]; {} when [word] has none. */
    internal fun all(word: W): Map<String, String> = WORDS[word].orEmpty()

    /** A language's own name. Unknown → the code in upper case. */
    fun languageName(code: String): String = LANGUAGE_NAMES[code] ?: code.uppercase()

    /** Which of [Noun.one] / [Noun.few] / [Noun.many] a count takes: 0, 1 or 2. Polish has
     *  its own rule, Ukrainian and Russian share one; every other language only has 0 and 2. */
    internal fun form(n: Int, lang: String): Int {
        // Works on the magnitude so negative counts pick the same form as positive ones, while
        // counted still prints the original sign, e.g. -1 in English gives "-1 item".
        val a = kotlin.math.abs(n)
        // Shared Slavic "few" test: the last digit is 2–4, except for the teens. So 22 → true and
        // 12 → false, since 12 % 100 falls in 12..14; 112 → false as well.
        val few = a % 10 in 2..4 && a % 100 !in 12..14
        // Only the codes checked here get a Slavic rule; any other code, including ones normalised
        // by column, takes the two-form branch.
        return when (lang) {
            "pl" -> when {
                // In Polish only exactly 1 is singular, so 21 falls through: 21 % 10 is 1, not in
                // 2..4, giving form 2, "21 pozycji".
                a == 1 -> 0
                // Polish 22 → form 1, "22 pozycje"; 0, 5 and 12 all reach the else branch, e.g. "0
                // pozycji".
                few -> 1
                else -> 2
            }
            "uk", "ru" -> when {
                // Ukrainian and Russian use the singular for every count ending in 1 except those
                // ending in 11: 21 → 0 ("21 позиція"), while 11 and 111 → 2.
                a % 10 == 1 && a % 100 != 11 -> 0
                // Checked after the singular case; since a last digit of 1 never passes few, the
                // order between these two tests does not change the result.
                few -> 1
                else -> 2
            }
            else -> if (a == 1) 0 else 2
        }
    }

    /**
     * Formats "n noun" using the noun map's entry for the narrowed column, so every map passed
     * here must hold all five LANGUAGES keys, or getValue throws.
     */
    private fun counted(n: Int, nouns: Map<String, Noun>, lang: String?): String {
        val c = column(lang)
        val noun = nouns.getValue(c)
        // The form uses the narrowed column c rather than the raw lang, so an unsupported code
        // both reads English nouns and counts by the English two-form rule.
        val word = when (form(n, c)) {
            0 -> noun.one
            1 -> noun.few
            else -> noun.many
        }
        // Prints n as a plain decimal with no grouping or locale formatting, in every language.
        return "$n $word"
    }

    /** "12 pozycji" / "12 items" / "12 позицій". */
    fun positions(n: Int, lang: String?): String = counted(n, POSITIONS, lang)

    /** "Powrót na początek za 30 sekund" — with the seconds counted by the language's rule. */
    fun backIn(seconds: Int, lang: String?): String =
        BACK_IN.getValue(column(lang)).replace("%s", counted(seconds, SECONDS, lang))

    /** [text] in the quotation marks the language uses itself. */
    fun quote(text: String, lang: String?): String = when (column(lang)) {
        "pl", "de" -> "„$text”"
        "uk", "ru" -> "«$text»"
        else -> "“$text”"
    }

    /** "2 × Schabowy". */
    fun times(qty: Int, name: String): String = "$qty × $name"

    /** The delivery title, with the table in front when it is known. */
    fun deliveryTitle(tableLabel: String?, lang: String?): String {
        // Built in the same narrowed language as the table label, so both halves of the title
        // always match.
        val what = of(W.DELIVERY, lang)
        // With no label the title is just the DELIVERY text; otherwise the TABLE template is
        // filled with the label and joined with an em dash, e.g. en "Table 7 — Your order is
        // here".
        return if (tableLabel == null) what
        else "${of(W.TABLE, lang, tableLabel)} — $what"
    }

    /** A [Problem] told to the guest in their language. */
    fun problem(problem: Problem, dishNames: List<String>, lang: String?): String =
        when (problem.kind) {
            // The two offline phrases are joined with ". " because the OFFLINE text carries no
            // closing punctuation of its own while OFFLINE_HINT ends with a full stop.
            Problem.Kind.OFFLINE -> "${of(W.OFFLINE, lang)}. ${of(W.OFFLINE_HINT, lang)}"
            // Each kind except OFFLINE and UNAVAILABLE maps to exactly one phrase; the dish list
            // is only read for UNAVAILABLE.
            Problem.Kind.EMPTY_CART -> of(W.EMPTY_CART, lang)
            // Shares its wording with no other kind; the CHOOSE_TABLE heading is a separate word.
            Problem.Kind.BAD_TABLE -> of(W.BAD_TABLE, lang)
            // Dish names enter the string as-is; only the framing around them is translated.
            Problem.Kind.UNAVAILABLE ->
                if (dishNames.isEmpty()) of(W.UNAVAILABLE_DISH, lang)
                else of(W.UNAVAILABLE_DISHES, lang, dishNames.joinToString(", "))
            // Points the guest to touch ordering instead of voice.
            Problem.Kind.NO_MIC_PERMISSION -> of(W.NO_MIC, lang)
            // Asks the guest to repeat or switch to touch, unlike REFUSED, which sends them to
            // staff.
            Problem.Kind.VOICE -> of(W.VOICE_FAILED, lang)
            // A failed stop is told to the guest as a request to make way, reusing the MAKE_WAY
            // phrase rather than its own word.
            Problem.Kind.STOP_FAILED -> of(W.MAKE_WAY, lang)
            // Sends the guest to staff without naming a cause.
            Problem.Kind.REFUSED -> of(W.REFUSED, lang)
        }
}
