/*
 * Bundles an access token, its expiry as raw text, and the profile.
 */
package cn.dravitro.route.account

class AccountLogin(
    val accessToken: String,
    val expiresAt: String,
    val profile: AccountProfile,
)
