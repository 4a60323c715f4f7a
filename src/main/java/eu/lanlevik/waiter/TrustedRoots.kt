/*
 * Loads a root certificate from a raw resource and makes it trusted for all later
 * HttpsURLConnection traffic alongside the platform's own roots. install builds two X509 trust
 * managers, one from the default system store and one from an in-memory store holding only that
 * root. It wraps them in a manager whose server check passes if either one accepts, and sets a TLS
 * context built on it as the default socket factory. The volatile fields hold the outcome of the
 * last install call for describe; any failure is caught and recorded, never thrown.
 */
package eu.lanlevik.waiter

import android.content.Context
import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Удостоверяющий центр ISRG Root X1 из ресурсов приложения.
 *
 * Корень кладётся в app-уровневый `KeyStore`, а по умолчанию сеть получает
 * [TrustManager], который принимает цепочку по **любому** из двух источников: системному
 * хранилищу ИЛИ нашему корню. Если не подошёл ни один, ошибка содержит причины обоих отказов.
 */
object TrustedRoots {

    /**
     * Entry name in the in-memory key store; that store holds only this one entry.
     */
    private const val ALIAS = "isrg_root_x1"

    /**
     * Becomes true only once every step of install has finished, including replacing the default
     * factory; any caught failure resets it to false.
     */
    @Volatile var isrgLoaded: Boolean = false
        private set
    /**
     * Subject name and expiry date, filled on success; describe shows it only while isrgLoaded is
     * true, so a value left from an earlier success is not shown after a failure.
     */
    @Volatile var rootInfo: String = ""
        private set
    /** Причина отказа установки. */
    @Volatile var error: String? = null
        private set

    /** Ставит корень в app-уровневый [TrustManager]. Не бросает — отказ фиксируется в [error]. */
    fun install(context: Context) {
        // Catches Throwable, so a missing resource, a bad certificate or a missing trust manager
        // all end up in error.
        try {
            val root = loadRoot(context)

            // Системный набор корней берём ДО подмены дефолтного SocketFactory.
            val system = trustManager(null)

            // load(null, null) initialises an empty store, which a KeyStore needs before
            // setCertificateEntry can be called.
            val anchors = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry(ALIAS, root)
            }
            // Trusts chains that end only at the bundled root.
            val bundled = trustManager(anchors)

            val both = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                    system.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // The system store is tried first, and on success the method returns at once.
                    // Example: a chain ending at the bundled root on a device whose store lacks it
                    // makes the system check throw, the bundled check pass, and the connection
                    // proceed.
                    val systemError = try {
                        system.checkServerTrusted(chain, authType)
                        return
                    } catch (e: CertificateException) {
                        e
                    }
                    try {
                        bundled.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        // Both reasons go into one message, and the bundled manager's exception
                        // becomes the cause.
                        throw CertificateException(
                            "system store: ${systemError.message}; ISRG Root X1: ${e.message}", e
                        )
                    }
                }

                // Union of both issuer lists; a root present in both sources appears twice.
                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    system.acceptedIssuers + bundled.acceptedIssuers
            }

            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered; null randomness selects the
            // default source.
            sslContext.init(null, arrayOf<TrustManager>(both), null)
            // From here on, HttpsURLConnection uses this factory by default, so a later failure
            // cannot restore the previous one.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

            // The subject is in RFC 2253 form, and Locale.US keeps the yyyy-MM-dd digits ASCII.
            rootInfo = root.subjectX500Principal.name + " до " +
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(root.notAfter)
            error = null
            // error is cleared before the flag is raised, so describe never pairs a loaded state
            // with an old error.
            isrgLoaded = true
        } catch (e: Throwable) {
            isrgLoaded = false
            // The message part may print as "null" when the exception has no message.
            error = "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    fun describe(): String = if (isrgLoaded) {
        "ISRG Root X1 загружен ($rootInfo), API ${Build.VERSION.SDK_INT}"
    } else {
        "ISRG Root X1 НЕ загружен: ${error ?: "install() не вызывался"}"
    }

    /**
     * use closes the resource stream even if parsing throws; a missing resource or bad data fails
     * inside install's catch.
     */
    private fun loadRoot(context: Context): X509Certificate =
        context.resources.openRawResource(R.raw.isrg_root_x1).use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
        }

    /**
     * Первый [X509TrustManager] фабрики, инициализированной [anchors];
     * при `null` — системное хранилище.
     */
    private fun trustManager(anchors: KeyStore?): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(anchors)
        // Takes the first X509 manager the factory returns and fails loudly if there is none.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("no X509TrustManager (${factory.algorithm})")
    }
}
