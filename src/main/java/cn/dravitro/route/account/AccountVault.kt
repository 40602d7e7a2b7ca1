/*
 * Abstracts token storage with suspending read, write and clear; read may return null.
 */
package cn.dravitro.route.account

interface AccountVault {
    suspend fun read(): String?
    suspend fun write(token: String)
    suspend fun clear()
}
