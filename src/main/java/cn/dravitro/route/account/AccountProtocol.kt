/*
 * Fixed client-side rules for the account API: the base address, size caps in bytes for requests
 * and responses, a URL check and an email normalizer. Both checks throw IllegalArgumentException
 * through require on bad input instead of returning a flag.
 */
package cn.dravitro.route.account

import java.net.URL
import java.util.Locale

object AccountProtocol {
    const val BASE = "https://api.example/sport-api/v1/"
    /**
     * 8 * 1024 gives 8192 bytes for requests, and responses get 32768.
     */
    const val MAX_REQUEST = 8 * 1024
    const val MAX_RESPONSE = 32 * 1024

    // Only HTTPS requests to the known API host and endpoints are allowed.
    fun validate(url: URL) {
        // URL reports a missing port as -1, so both that and an explicit 443 pass.
        require(
            url.protocol == "https" &&
                url.host == "api.example" &&
                url.port in listOf(-1, 443) &&
                url.userInfo == null &&
                url.query == null &&
                url.ref == null &&
                url.path in listOf(
                    "/sport-api/v1/health",
                    "/sport-api/v1/policy",
                    "/sport-api/v1/auth/code",
                    "/sport-api/v1/auth/verify",
                    "/sport-api/v1/me",
                    "/sport-api/v1/trial/claim",
                    "/sport-api/v1/auth/logout",
                    "/sport-api/v1/auth/logout-all",
                    "/sport-api/v1/account/delete",
                ),
        )
    }

    fun email(value: String): String {
        require(!value.contains('\r') && !value.contains('\n'))
        val normalized = value.trim().lowercase(Locale.ROOT)
        // Length is counted in UTF-8 bytes after trimming and lowercasing, so 254 ASCII characters
        // pass and 255 fail.
        require(normalized.toByteArray().size <= 254)
        val pattern = Regex(
            "^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@" +
                "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?" +
                "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$",
        )
        require(pattern.matches(normalized))
        return normalized
    }
}
