/*
 * Guide state: loading lasts until the claim resolves, pending opens the guide, and error holds
 * the message text.
 */
package cn.dravitro.route.onboarding

data class GuidePresentation(
    val loading: Boolean = true,
    val pending: Boolean = false,
    val error: String? = null,
)
