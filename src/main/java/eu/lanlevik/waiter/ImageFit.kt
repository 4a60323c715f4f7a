package eu.lanlevik.waiter

import kotlin.math.max
import kotlin.math.min

/**
 * Čisté výpočty pro vložení snímku do rámu: zda snímek oříznout a jaký faktor zmenšení
 * (mocnina 2) zvolit při dekódování.
 */
object ImageFit {

    /**
     * Relativní odchylka poměru stran snímku od poměru rámu, pod kterou se snímek ořízne
     * místo vložení celého.
     */
    const val CROP_TOLERANCE = 0.05

    /**
     * Nejdelší povolená strana dekódovaného obrázku v pixelech.
     */
    const val MAX_SIDE = 4096

    /**
     * Leží-li poměr snímku `imageW∶imageH` uvnitř [CROP_TOLERANCE] poměru rámu `boxW∶boxH`?
     * Neznámý rozměr ⇒ false.
     */
    fun crop(imageW: Int, imageH: Int, boxW: Int, boxH: Int): Boolean {
        if (imageW <= 0 || imageH <= 0 || boxW <= 0 || boxH <= 0) return false
        val tile = boxW.toDouble() / boxH
        val img = imageW.toDouble() / imageH
        // The deviation is relative to the frame ratio. For a 400×300 frame, a 4032×3024 photo
        // gives 0 and is cropped; 1920×1080 gives 0.33 and is not.
        return kotlin.math.abs(img - tile) / tile < CROP_TOLERANCE
    }

    /**
     * Faktor zmenšení (mocnina 2) pro rám: při ořezu ([crop]) musí snímek rám pokrýt, jinak
     * se do něj vejít. Největší faktor, po kterém snímek ještě potřebnou velikost splní;
     * poté se dál zdvojuje, dokud je některá strana větší než [MAX_SIDE].
     * Neznámý rozměr snímku ⇒ faktor 1.
     */
    fun sampleSize(
        imageW: Int, imageH: Int, boxW: Int, boxH: Int,
    ): Int {
        if (imageW <= 0 || imageH <= 0) return 1
        var s = 1
        if (boxW > 0 && boxH > 0) {
            val coverCrop = crop(imageW, imageH, boxW, boxH)
            // Největší mocnina 2, po které snímek ještě dosáhne potřebné velikosti.
            val needW = boxW.toDouble() / imageW
            val needH = boxH.toDouble() / imageH
            // Cover takes the larger scale and fit takes the smaller. For a 4000×3000 image in a
            // 400×400 frame, fit needs 0.1, giving a 400×300 target.
            val needScale = if (coverCrop) max(needW, needH) else min(needW, needH)
            val fw = imageW * needScale
            val fh = imageH * needScale
            // The factor is halved only while the result still reaches the target. For 4000×3000
            // to a 400×300 target this stops at 8 (500×375).
            while (imageW / (s * 2.0) >= fw && imageH / (s * 2.0) >= fh) s *= 2
        }
        // Strop strany dekódovaného obrázku.
        while (imageW / s > MAX_SIDE || imageH / s > MAX_SIDE) s *= 2
        return s
    }

    /**
     * Jako [sampleSize], ale snímek musí rám vždy pokrýt. Vždy vrátí aspoň `1`.
     */
    fun sampleSizeCover(
        imageW: Int, imageH: Int, boxW: Int, boxH: Int,
    ): Int {
        if (imageW <= 0 || imageH <= 0) return 1
        var s = 1
        if (boxW > 0 && boxH > 0) {
            val needW = boxW.toDouble() / imageW
            val needH = boxH.toDouble() / imageH
            // Always the cover scale, the same as `sampleSize` when `crop` is true.
            val needScale = max(needW, needH)
            val fw = imageW * needScale
            val fh = imageH * needScale
            while (imageW / (s * 2.0) >= fw && imageH / (s * 2.0) >= fh) s *= 2
        }
        // Stejný strop strany jako u [sampleSize].
        while (imageW / s > MAX_SIDE || imageH / s > MAX_SIDE) s *= 2
        return s
    }
}
