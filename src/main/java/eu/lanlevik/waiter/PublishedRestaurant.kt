/*
 * Parses the server's published-restaurant reply into a hash, a Restaurant, a map of downloadable
 * assets keyed by name, and the raw text. parse throws RestaurantException if the JSON is
 * unreadable, the hash is missing or invalid, or the restaurant object is missing. Asset entries
 * that fail any check are skipped silently instead. files() combines the images the menu
 * references with the whole asset set into one download list with duplicates removed. hashOf reads
 * only the hash, so a reply can be compared without a full parse.
 */
package eu.lanlevik.waiter

import eu.lanlevik.waiter.Restaurant.Companion.str
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * То, что возвращает API опубликованного ресторана.
 *
 * Здесь же собраны все правила приёма ответа сервера.
 */
data class PublishedRestaurant(
    val hash: String,
    val restaurant: Restaurant,
    val assets: Map<String, Asset>,
    /** Ответ сервера целиком. */
    val raw: String,
) {
    /** Файл, на который ссылается само меню: логотип и картинки карточек. */
    fun asset(image: String?): Asset? = image?.let { assets[it] }

    /**
     * Всё, что надо скачать: то, на что ссылается меню, плюс сам набор ассетов.
     *
     * Картинка, на которую ссылается меню, но которой нет в наборе, сюда
     * не попадёт.
     */
    fun files(): List<Asset> {
        // The set keeps insertion order, so menu images come first in logo, dish, promo order, and
        // a name that repeats is kept once.
        val wanted = LinkedHashSet<String>()

        restaurant.brand.logo?.let { wanted += it }
        for (dish in restaurant.dishes) {
            dish.image?.let { wanted += it }
        }
        for (promo in restaurant.promos) {
            promo.image?.let { wanted += it }
        }
        //  И весь набор тоже.
        wanted += assets.keys

        //  Один и тот же файл на диске берём один раз, даже если к нему ведут
        //  несколько имён.
        val files = LinkedHashMap<String, Asset>()
        for (name in wanted) {
            // A name the menu references but the asset map lacks is dropped here.
            val asset = assets[name] ?: continue
            // putIfAbsent keeps the first asset for each Asset.fileName. For example, two names
            // that map to the same fileName give one entry.
            files.putIfAbsent(asset.fileName, asset)
        }
        return files.values.toList()
    }

    companion object {
        const val MAX_BYTES = 2 * 1024 * 1024

        //  Берём только простое имя файла и расширение из нашего списка.
        private val SHA = Regex("^[0-9a-f]{64}$")
        /**
         * A name such as "logo_2.png" passes. Uppercase letters, slashes, extra dots and any other
         * extension fail.
         */
        private val ASSET_NAME = Regex("^[a-z0-9_-]+\\.(jpg|png)$")

        /**
         * Разобрать ответ сервера. К [base] приклеиваются относительные
         * ссылки на ассеты.
         */
        @Throws(RestaurantException::class)
        fun parse(text: String, base: String): PublishedRestaurant {
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw RestaurantException("ответ сервера не JSON")
            }

            // The value is lowercased before matching, so an uppercase 64-digit hex hash is
            // accepted and stored in lowercase.
            val hash = json.str("hash")?.lowercase(Locale.US)?.takeIf { SHA.matches(it) }
                ?: throw RestaurantException("в ответе нет hash ресторана")

            val site = json.optJSONObject("restaurant")
                ?: throw RestaurantException("в ответе нет ресторана")

            val assets = LinkedHashMap<String, Asset>()
            json.optJSONObject("assets")?.let { all ->
                val names = all.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    // Entries that are not JSON objects are skipped before the name is checked.
                    val item = all.optJSONObject(name) ?: continue
                    //  Имя пишет сервер. Неподходящее имя пропускаем.
                    if (!ASSET_NAME.matches(name)) continue

                    val sha = item.str("sha256")?.lowercase(Locale.US)
                        ?.takeIf { SHA.matches(it) } ?: continue
                    // If the url is missing, or absolute() rejects it, the whole entry is dropped.
                    val url = absolute(base, item.str("url") ?: continue) ?: continue

                    assets[name] = Asset(
                        name,
                        url,
                        sha,
                        item.optLong("bytes", 0L).coerceAtLeast(0),
                        item.optInt("width", 0),
                        item.optInt("height", 0),
                    )
                }
            }

            //  Его же разбирает обычный menu.json: те же правила.
            val restaurant = Restaurant.parse(site)

            return PublishedRestaurant(hash, restaurant, assets, text)
        }

        /**
         * Узнать hash ресторана, не разбирая остальное.
         */
        fun hashOf(text: String): String? =
            try {
                // Returns null instead of throwing when the JSON is invalid, the hash is missing,
                // or it is not 64 hex digits.
                JSONObject(text).str("hash")?.lowercase(Locale.US)?.takeIf { SHA.matches(it) }
            } catch (e: JSONException) {
                null
            }

        /**
         * Абсолютная ссылка (`http://` или `https://`) остаётся как есть,
         * относительная (`/x.jpg`) приклеивается к [base].
         * Всё остальное ссылкой не считается.
         */
        fun absolute(base: String, url: String): String? = when {
            url.startsWith("http://", true) || url.startsWith("https://", true) -> url
            url.startsWith("/") && !url.startsWith("//") -> "${base.trimEnd('/')}$url"
            else -> null
        }
    }
}
