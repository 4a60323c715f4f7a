package eu.lanlevik.waiter

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Решает, когда остановить запись фрагмента. Это пофреймовый разбор потока PCM:
 * порог тишины калибруется первыми кадрами по шуму помещения, звук выше
 * порога считается речью. Молчание в [silenceMs] после хотя бы [minSpeechMs] речи
 * закрывает фрагмент; [maxMs] ограничивает его длину; тап закрывает фрагмент
 * не короче [minMs].
 */
class SpeechGate(
    private val sampleRate: Int,
    /** Сколько первых ms фрагмента идёт калибровка уровня шума помещения. */
    private val noiseMs: Int = 300,
    /** Минимум речи (ms), после которого пауза закрывает фрагмент. */
    private val minSpeechMs: Int = 700,
    /** Тишина после речи (ms), после которой фрагмент закрывается. */
    private val silenceMs: Int = 1500,
    /** Жёсткий предел длины фрагмента (ms). */
    private val maxMs: Int = 12000,
    /** Минимальная длина фрагмента (ms), после которой тап останавливает запись. */
    private val minMs: Int = 500,
    /** Пол порога (dBFS): ниже него порог не опускается. */
    private val floorDbfs: Double = -45.0,
) {
    var frames = 0; private set
    private var noiseRms = 0.0
    /** Сумма квадратов сэмплов калибровки. */
    private var noiseSumSq = 0.0
    private var noiseFrames = 0
    private val noiseFramesWanted = noiseMs * sampleRate / 1000
    var speechMs = 0; private set
    private var silentMs = 0
    private var peakRms = 0.0
    /** Порог речи в амплитуде PCM; до калибровки — пол. */
    var threshold = floorAbs(); private set
    /** Уровень последнего кадра, для живой шкалы интерфейса. */
    var levelPercent = 0; private set

    /** Итог, когда фрагмент пора резать: пауза после речи, предел длины или тап. */
    enum class Stop { PAUSE, MAX, TAP }

    /** Абсолютный пол в амплитудном масштабе 16-битного PCM. */
    private fun floorAbs(): Double = 32767.0 * 10.0.pow(floorDbfs / 20)

    /**
     * Разбирает `count` сэмплов начиная с `offset`. [tapped] — был ли тап.
     * Возвращает, что резать (или null — слушать дальше).
     */
    fun feed(pcm: ShortArray, offset: Int, count: Int, tapped: Boolean): Stop? {
        if (count <= 0) return null
        var sumSq = 0.0
        var i = offset
        while (i < offset + count) {
            val s = pcm[i].toDouble()
            sumSq += s * s
            i++
        }
        frames += count
        val rms = sqrt(sumSq / count)
        if (rms > peakRms) peakRms = rms
        val ms = count * 1000 / sampleRate
        if (noiseFrames < noiseFramesWanted) {
            noiseSumSq += sumSq
            noiseFrames += count
            if (noiseFrames >= noiseFramesWanted) {
                noiseRms = sqrt(noiseSumSq / noiseFrames)
                threshold = Math.max(noiseRms * 3.0, floorAbs())
            }
        } else if (rms > threshold) {
            speechMs += ms
            silentMs = 0
        } else {
            silentMs += ms
            // Вне речи порог плавно следует за уровнем шума.
            noiseRms = noiseRms * 0.95 + rms * 0.05
            threshold = Math.max(noiseRms * 3.0, floorAbs())
        }
        // 0 dBFS ≙ 100 %, −60 dBFS ≙ 0 %.
        levelPercent = (((Pcm.toDbfs(rms) + 60.0) / 60.0) * 100.0).toInt().coerceIn(0, 100)

        return when {
            speechMs >= minSpeechMs && silentMs >= silenceMs -> Stop.PAUSE
            frames >= maxFrames -> Stop.MAX
            tapped && frames >= sampleRate * minMs / 1000 -> Stop.TAP
            else -> null
        }
    }

    /** Была ли во фрагменте речь: не меньше [NO_SPEECH_MS] мс выше порога или пик на 10 дБ выше пола. */
    val heardSpeech: Boolean get() = speechMs >= NO_SPEECH_MS || peakDbfs >= floorDbfs + 10.0

    /** Порог в dBFS. */
    val thresholdDbfs: Double get() = Pcm.toDbfs(threshold)
    /** Наибольший RMS кадра за фрагмент, dBFS. */
    val peakDbfs: Double get() = Pcm.toDbfs(peakRms)

    val maxFrames: Int = sampleRate * maxMs / 1000

    companion object {
        const val NO_SPEECH_MS = 300
    }
}
