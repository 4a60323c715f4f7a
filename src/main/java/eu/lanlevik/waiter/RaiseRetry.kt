package eu.lanlevik.waiter

/**
 * Что повторить после подъёма окна.
 */
object RaiseRetry {

    enum class Kind { BOTH, MAIN }

    /**
     * For example, inSeries and stale with again false gives an empty list, and not inSeries with
     * again false gives [MAIN]. The first two rules can both fire, which puts BOTH in the list
     * twice.
     */
    fun after(inSeries: Boolean, stale: Boolean,
              again: Boolean, againBig: Boolean): List<Kind> = buildList {
        if (inSeries && !stale) add(Kind.BOTH)
        if (again && againBig) add(Kind.BOTH)
        if (isEmpty() && (!inSeries || again)) add(Kind.MAIN)
    }
}
