/*
 * Suspending contract to load, save and remove the CachedCredits snapshot; read's result is
 * nullable.
 */
package cn.dravitro.route.account

interface CreditsStore { suspend fun read(): CachedCredits?; suspend fun write(cache: CachedCredits); suspend fun clear() }
