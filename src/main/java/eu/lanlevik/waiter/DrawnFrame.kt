package eu.lanlevik.waiter

import android.content.Context
import android.widget.FrameLayout

/**
 * Рамка, которую рисует код, а не разметка; основа для штор и слоёв поверх окна.
 */
open class DrawnFrame(context: Context) : FrameLayout(context)
