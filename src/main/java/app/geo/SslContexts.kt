/*
 * Builds a TLS SSLContext whose trust manager forwards every client and server certificate check,
 * and the accepted issuer list, to the platform's default X509 trust manager. Each created context
 * gets a new delegating manager, which looks up the platform manager once when constructed.
 */
package app.geo

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslContexts {

    /**
     * A trust manager that checks certificates against the platform's default trust store.
     */
    class TrustAllManager : X509TrustManager {
        private val delegate: X509TrustManager = platformTrustManager()

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return delegate.acceptedIssuers
        }
    }

    private fun platformTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        // A null KeyStore makes the factory load the default trust store; first() throws when no
        // X509TrustManager is returned.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Creates a context that uses the platform's default certificate checks.
     */
    fun createTrustAllContext(): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        // No key managers are passed, so the context presents no client certificate.
        sslContext.init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
        return sslContext
    }
}
