/*
 * Opens a URL and returns status, length and a closeable body stream.
 */
package cn.dravitro.route.update

import java.io.Closeable
import java.io.InputStream

internal interface UpdateTransport {
    fun open(url: String): Response
    interface Response : Closeable {
        val status: Int
        val contentLength: Long
        val body: InputStream
    }
}
