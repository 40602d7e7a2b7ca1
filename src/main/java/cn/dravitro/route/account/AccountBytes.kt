/*
 * Reads a stream into memory, stopping after limit + 1 bytes, so a result longer than limit tells
 * the caller the cap was passed.
 */
package cn.dravitro.route.account

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.accountBytes(limit: Int): ByteArray {
    // 最多读取 limit + 1 个字节，供调用方判断是否超出上限
    val out = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (out.size() <= limit) {
        // Each read is capped to the bytes still allowed: for limit 5000, reads ask for 4096, then
        // 905, giving 5001 in total.
        val n = read(buf, 0, minOf(buf.size, limit + 1 - out.size()))
        if (n < 0) break
        if (n != 0) out.write(buf, 0, n)
    }
    return out.toByteArray()
}
