/*
 * Turns allergen and tag codes into display words for a guest's language and formats prices with a
 * currency symbol. Every lookup uses the exact language string, such as "pl", so any other value,
 * including "PL" or "pl-PL", gets the English words and a decimal point. All tables are fixed maps
 * built once with the object. money builds on amount and adds a symbol chosen by currency and
 * language.
 */
package eu.lanlevik.waiter

import java.util.Locale

/**
 * Translated labels for the menu screen: allergen and tag codes, and money.
 *
 * Unknown codes fall back to the code itself, and languages without a table
 * fall back to English.
 */
object GuestWords {

    /** Used when a language has no table of its own. */
    private const val FALLBACK = "en"

    /** Languages that render prices with a decimal comma. */
    private val DECIMAL_COMMA = setOf("pl", "uk", "ru", "de")

    /**
     * The fourteen allergen codes in a fixed order. Each language table in ALLERGENS has an entry
     * for every one of them.
     */
    val ALLERGEN_IDS = listOf(
        "gluten", "crustaceans", "egg", "fish", "peanuts", "soy",
        "milk", "nuts", "celery", "mustard", "sesame", "sulphites",
        "lupin", "molluscs",
    )

    /**
     * The six tag codes. Each language table in TAGS translates all six.
     */
    val TAG_IDS = listOf("popular", "new", "vegetarian", "vegan", "spicy", "kids")

    /**
     * Maps a language code to a map from allergen code to display name. The "en" entry must stay,
     * because allergens reads it with getValue as the fallback and would throw without it.
     */
    private val ALLERGENS: Map<String, Map<String, String>> = mapOf(
        "pl" to mapOf(
            "gluten" to "gluten",
            "crustaceans" to "skorupiaki",
            "egg" to "jaja",
            "fish" to "ryby",
            "peanuts" to "orzeszki ziemne",
            "soy" to "soja",
            "milk" to "mleko",
            "nuts" to "orzechy",
            "celery" to "seler",
            "mustard" to "gorczyca",
            "sesame" to "sezam",
            "sulphites" to "siarczyny",
            "lupin" to "łubin",
            "molluscs" to "mięczaki",
        ),
        "en" to mapOf(
            "gluten" to "gluten",
            "crustaceans" to "crustaceans",
            "egg" to "egg",
            "fish" to "fish",
            "peanuts" to "peanuts",
            "soy" to "soy",
            "milk" to "milk",
            "nuts" to "tree nuts",
            "celery" to "celery",
            "mustard" to "mustard",
            "sesame" to "sesame",
            "sulphites" to "sulphites",
            "lupin" to "lupin",
            "molluscs" to "molluscs",
        ),
        "uk" to mapOf(
            "gluten" to "глютен",
            "crustaceans" to "ракоподібні",
            "egg" to "яйця",
            "fish" to "риба",
            "peanuts" to "арахіс",
            "soy" to "соя",
            "milk" to "молоко",
            "nuts" to "горіхи",
            "celery" to "селера",
            "mustard" to "гірчиця",
            "sesame" to "кунжут",
            "sulphites" to "сульфіти",
            "lupin" to "люпин",
            "molluscs" to "молюски",
        ),
        "ru" to mapOf(
            "gluten" to "глютен",
            "crustaceans" to "ракообразные",
            "egg" to "яйца",
            "fish" to "рыба",
            "peanuts" to "арахис",
            "soy" to "соя",
            "milk" to "молоко",
            "nuts" to "орехи",
            "celery" to "сельдерей",
            "mustard" to "горчица",
            "sesame" to "кунжут",
            "sulphites" to "сульфиты",
            "lupin" to "люпин",
            "molluscs" to "моллюски",
        ),
        "de" to mapOf(
            "gluten" to "Gluten",
            "crustaceans" to "Krebstiere",
            "egg" to "Eier",
            "fish" to "Fisch",
            "peanuts" to "Erdnüsse",
            "soy" to "Soja",
            "milk" to "Milch",
            "nuts" to "Schalenfrüchte",
            "celery" to "Sellerie",
            "mustard" to "Senf",
            "sesame" to "Sesam",
            "sulphites" to "Sulfite",
            "lupin" to "Lupinen",
            "molluscs" to "Weichtiere",
        ),
    )

    /**
     * Maps a language code to a map from tag code to display word. Like ALLERGENS, it needs its
     * "en" entry for the fallback in tag.
     */
    private val TAGS: Map<String, Map<String, String>> = mapOf(
        "pl" to mapOf(
            "popular" to "popularne",
            "new" to "nowość",
            "vegetarian" to "wegetariańskie",
            "vegan" to "wegańskie",
            "spicy" to "ostre",
            "kids" to "dla dzieci",
        ),
        "en" to mapOf(
            "popular" to "popular",
            "new" to "new",
            "vegetarian" to "vegetarian",
            "vegan" to "vegan",
            "spicy" to "spicy",
            "kids" to "for kids",
        ),
        "uk" to mapOf(
            "popular" to "популярне",
            "new" to "новинка",
            "vegetarian" to "вегетаріанське",
            "vegan" to "веганське",
            "spicy" to "гостре",
            "kids" to "для дітей",
        ),
        "ru" to mapOf(
            "popular" to "популярное",
            "new" to "новинка",
            "vegetarian" to "вегетарианское",
            "vegan" to "веганское",
            "spicy" to "острое",
            "kids" to "для детей",
        ),
        "de" to mapOf(
            "popular" to "beliebt",
            "new" to "neu",
            "vegetarian" to "vegetarisch",
            "vegan" to "vegan",
            "spicy" to "scharf",
            "kids" to "für Kinder",
        ),
    )

    /** ISO currency code -> per-language symbol. A missing entry falls back to the code. */
    private val CURRENCY: Map<String, Map<String, String>> = mapOf(
        "PLN" to mapOf("pl" to "zł", "uk" to "зл", "ru" to "зл"),
        "EUR" to mapOf("pl" to "€", "en" to "€", "uk" to "€", "ru" to "€", "de" to "€"),
    )

    /** Allergen names in the given language; unknown codes are kept as they are. */
    fun allergens(ids: List<String>, lang: String): List<String> {
        // A language with no table, such as "fr", reads the English one.
        val table = ALLERGENS[lang] ?: ALLERGENS.getValue(FALLBACK)
        // Keeps the order and any duplicates of ids. A code missing from the table, such as
        // "oats", comes back unchanged.
        return ids.map { table[it] ?: it }
    }

    /**
     * An unknown language uses English and an unknown code comes back as given, so "kids" in "fr"
     * gives "for kids".
     */
    fun tag(id: String, lang: String): String {
        val table = TAGS[lang] ?: TAGS.getValue(FALLBACK)
        return table[id] ?: id
    }

    /**
     * The number formatted for that language, no symbol — "12,40" for Polish.
     *
     * Whole amounts drop the decimals. The separator is a property of the
     * language, not taken from the device locale.
     */
    fun amount(amount: Double, lang: String): String {
        // Rounds to whole cents first, so the digits carry no floating-point noise: 12.4 becomes
        // 1240, and 7.004 becomes 700.
        val cents = Math.round(amount * 100)
        // With 1240 cents, whole is 12 and rest is 40.
        val whole = cents / 100
        val rest = cents % 100
        // Amounts that round to a whole number print without decimals, so 7.0 and 7.004 both give
        // "7".
        if (rest == 0L) return whole.toString()
        // Only the four languages in DECIMAL_COMMA get a comma. English and any unknown language
        // get a point.
        val separator = if (lang in DECIMAL_COMMA) "," else "."
        // Locale.US keeps the digits ASCII, and %02d pads the cents, so 3.05 in Polish gives
        // "3,05" rather than "3,5".
        return "%d%s%02d".format(Locale.US, whole, separator, rest)
    }

    /** "12,40 zł" */
    fun money(amount: Double, currency: String, lang: String): String {
        // PLN has no "en" or "de" symbol, so those languages show the code: 12.4 PLN in English
        // gives "12.40 PLN". An unknown currency also shows its code.
        val symbol = CURRENCY[currency]?.get(lang) ?: currency
        // The symbol always follows the number after one space, whatever the language.
        return "${amount(amount, lang)} $symbol"
    }
}
