/*
 * Declares a replaceable, non-suspending call that sends one account request and returns its
 * response.
 */
package cn.dravitro.route.account

import java.io.IOException
import java.net.URL

internal interface AccountTransport {
    @Throws(AccountFailure::class, IOException::class)
    fun execute(url: URL, method: String, token: String?, body: ByteArray): AccountResponse
}
