package cn.dravitro.route.update

import java.net.URL

/**
 * Points fixed hosts at this machine for local runs. The system property holds host=addr:port
 * pairs, e.g. "api.example=127.0.0.1:8443,203.0.113.10=127.0.0.1:8080"; when it is unset or does
 * not name the host, the URL is used as given.
 */
internal object HostOverrides {
    const val PROPERTY = "dravitro.hosts"

    fun map(url: URL): URL {
        val target = System.getProperty(PROPERTY).orEmpty().split(',').map { it.trim() }
            .firstOrNull { it.substringBefore('=') == url.host }?.substringAfter('=') ?: return url
        return URL(url.protocol, target.substringBeforeLast(':'), target.substringAfterLast(':').toInt(), url.file)
    }
}
