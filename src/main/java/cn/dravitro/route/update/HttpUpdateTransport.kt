/*
 * Opens an update URL after mapping it through HostOverrides, and returns its status and a lazily
 * opened body, without caching or following redirects.
 */
package cn.dravitro.route.update

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP GET without redirects; the caller reads the body and closes the response. */
internal class HttpUpdateTransport : UpdateTransport {
    override fun open(url: String): UpdateTransport.Response {
        val connection = HostOverrides.map(URL(url)).openConnection() as HttpURLConnection
        // Reading the status here connects eagerly; if setup or the request fails, the connection
        // is disconnected before the error is rethrown.
        val status = try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // A redirect comes back as its own 3xx status and is not followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.responseCode
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
        return object : UpdateTransport.Response {
            override val status = status
            override val contentLength = connection.contentLengthLong
            override val body: InputStream get() = connection.inputStream
            override fun close() = connection.disconnect()
        }
    }
}
