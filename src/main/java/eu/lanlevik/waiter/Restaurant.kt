package eu.lanlevik.waiter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Контент ресторана + валидация. Любой кривой кусок (битая ссылка на
 * блюдо/категорию, нечисловая цена, левый id стола) выкидывается; только
 * структурно битый файл (чужой/битый schema, нет id/name, нет языков) = отказ
 * грузить.
 */
data class Restaurant(
    val schema: Int,
    val id: String,
    val name: String,
    val languages: List<String>,
    val currency: String,
    val brand: Brand,
    val robotName: Map<String, String>,
    val greeting: Map<String, String>,
    val tagline: Map<String, String>?,
    val tables: List<Table>,
    val categories: List<Category>,
    val dishes: List<Dish>,
    val promos: List<Promo>,
) {
    /** O(1) поиск блюда и стола по id. */
    private val dishById = dishes.associateBy { it.id }
    /**
     * associateBy keeps the last element for a repeated key, and parse does not remove duplicate
     * ids, so for two tables (or two dishes) with the same id, table() and dish() return the later
     * one.
     */
    private val tableById = tables.associateBy { it.id }

    fun dish(id: String?): Dish? = id?.let { dishById[it] }

    /**
     * This is a linear scan that returns the first match, so for a repeated category id it picks
     * the earlier entry, unlike the dish and table lookups above.
     */
    fun category(id: String?): Category? = id?.let { cid -> categories.firstOrNull { it.id == cid } }

    fun table(id: String?): Table? = id?.let { tableById[it] }

    /**
     * Dishes come back in file order, and ones with available = false are included.
     */
    fun dishesOf(categoryId: String): List<Dish> = dishes.filter { it.category == categoryId }

    /**
     * The first listed language is the default; parse never builds a Restaurant with an empty
     * list, which would make first() throw.
     */
    fun language(lang: String?): String = if (lang != null && lang in languages) lang else languages.first()

    fun text(texts: Map<String, String>?, lang: String?): String {
        if (texts == null) return ""
        // The fallback chain is the requested language, then the default language, then any entry.
        // For example, with texts {"en":"Soup"} and languages [pl, en], asking for "pl" misses
        // twice and returns "Soup".
        return texts[lang] ?: texts[languages.first()] ?: texts.values.firstOrNull() ?: ""
    }

    companion object {
        const val SCHEMA = 1
        private const val DEFAULT_COLOR = "#131314"
        private const val DEFAULT_ACCENT = "#E37C3A"
        private const val DEFAULT_PROMO_S = 8

        private val ID = Regex("^[a-z0-9_-]{1,32}$")
        private val LANG = Regex("^[a-z]{2}$")
        private val IMAGE = Regex("^[a-z0-9_-]+\\.(jpg|png)$")
        private val COLOR = Regex("^#[0-9A-Fa-f]{6}$")

        @Throws(RestaurantException::class)
        fun parse(j: JSONObject): Restaurant {
            // A missing schema reads as -1, so the error message reports -1.
            val schema = j.optInt("schema", -1)
            if (schema != SCHEMA) {
                throw RestaurantException(
                    "схема ресторана $schema — нужна версия приложения новее (эта знает $SCHEMA)"
                )
            }
            val id = str(j, "id")?.takeIf { it.matches(ID) }
                ?: throw RestaurantException("у ресторана нет id")
            val name = str(j, "name") ?: throw RestaurantException("у ресторана нет названия")

            // Codes that are not two lowercase letters are dropped, and duplicates are removed
            // keeping first-seen order, so the first valid code becomes the default everywhere.
            val languages = strings(j.optJSONArray("languages"))
                .filter { it.matches(LANG) }
                .distinct()
            if (languages.isEmpty()) throw RestaurantException("у ресторана нет языков")

            val brandJ = j.optJSONObject("brand")
            // Each colour falls back on its own: a bad accent does not reset a valid color.
            val brand = Brand(
                color = brandJ?.let { str(it, "color")?.takeIf { c -> c.matches(COLOR) } } ?: DEFAULT_COLOR,
                accent = brandJ?.let { str(it, "accent")?.takeIf { c -> c.matches(COLOR) } } ?: DEFAULT_ACCENT,
                logo = brandJ?.let { image(it, "logo") },
            )

            val tables = objects(j.optJSONArray("tables")).mapNotNull { t ->
                val tid = str(t, "id")?.takeIf { it.matches(ID) } ?: return@mapNotNull null
                // A table without a label shows its id; a missing point becomes an empty string.
                Table(tid, str(t, "label") ?: tid, str(t, "point") ?: "")
            }

            val categories = objects(j.optJSONArray("categories")).mapNotNull { c ->
                val cid = str(c, "id")?.takeIf { it.matches(ID) } ?: return@mapNotNull null
                // A category without usable names gets its id as the name in the default language.
                Category(cid, texts(c.optJSONObject("name")) ?: mapOf(languages.first() to cid))
            }
            // Categories are parsed before dishes so each dish's category can be checked against
            // this set.
            val catIds = categories.map { it.id }.toHashSet()

            val dishes = objects(j.optJSONArray("dishes")).mapNotNull { d ->
                val did = str(d, "id")?.takeIf { it.matches(ID) } ?: return@mapNotNull null
                // Блюдо без существующей категории отбрасывается.
                val cat = str(d, "category")?.takeIf { it in catIds } ?: return@mapNotNull null
                // A missing or non-numeric price gives NaN and drops the dish, as does a negative
                // price; a price of 0 is kept.
                val price = d.optDouble("price", Double.NaN)
                if (price.isNaN() || price < 0) return@mapNotNull null
                Dish(
                    id = did,
                    category = cat,
                    name = texts(d.optJSONObject("name")) ?: mapOf(languages.first() to did),
                    desc = texts(d.optJSONObject("desc")) ?: emptyMap(),
                    price = price,
                    image = image(d, "image"),
                    allergens = strings(d.optJSONArray("allergens")),
                    tags = strings(d.optJSONArray("tags")),
                    available = d.optBoolean("available", true),
                )
            }
            // This set is built only from dishes that survived validation, so a promo pointing at
            // a dropped dish also loses its reference.
            val dishIds = dishes.map { it.id }.toHashSet()

            // Promos are never dropped, even with no image, title or dish.
            val promos = objects(j.optJSONArray("promos")).map { p ->
                val img = image(p, "image")
                // The duration is clamped: 0 becomes 2, 300 becomes 120, and a missing value gives
                // 8.
                val dur = p.optInt("duration_s", DEFAULT_PROMO_S).coerceIn(2, 120)
                val title = texts(p.optJSONObject("title"))
                // Ссылка на несуществующее блюдо обнуляется.
                val dishRef = str(p, "dish")?.takeIf { it in dishIds }
                Promo(img, dur, title, dishRef)
            }

            return Restaurant(
                schema = schema,
                id = id,
                name = name,
                languages = languages,
                currency = str(j, "currency") ?: "PLN",
                brand = brand,
                robotName = texts(j.optJSONObject("robot_name")) ?: emptyMap(),
                greeting = texts(j.optJSONObject("greeting")) ?: emptyMap(),
                tagline = texts(j.optJSONObject("tagline")),
                tables = tables,
                categories = categories,
                dishes = dishes,
                promos = promos,
            )
        }

        internal fun str(j: JSONObject, key: String): String? {
            if (!j.has(key) || j.isNull(key)) return null
            // Non-string values such as numbers give null, and text that is blank after trimming
            // is treated as absent.
            return (j.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }

        /** The same as [str], called on the object itself. */
        @JvmName("strOf")
        internal fun JSONObject.str(key: String): String? = str(this, key)

        private fun image(j: JSONObject, key: String): String? =
            str(j, key)?.takeIf { it.matches(IMAGE) }

        private fun texts(j: JSONObject?): Map<String, String>? {
            if (j == null) return null
            val out = LinkedHashMap<String, String>()
            j.keys().forEach { lang ->
                val v = str(j, lang)
                // Keys that are not two-letter codes are skipped; keys outside the restaurant's
                // languages are still kept.
                if (v != null && lang.matches(LANG)) out[lang] = v
            }
            // An empty result turns into null so that the callers' ?: fallbacks apply.
            return out.takeIf { it.isNotEmpty() }
        }

        private fun strings(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            // Non-string and blank elements are skipped, and the rest are trimmed.
            return (0 until a.length()).mapNotNull { (a.opt(it) as? String)?.trim()?.takeIf { s -> s.isNotEmpty() } }
        }

        private fun objects(a: JSONArray?): List<JSONObject> {
            if (a == null) return emptyList()
            // Elements that are not objects are skipped silently, which lets the callers validate
            // only real entries.
            return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }
    }
}
