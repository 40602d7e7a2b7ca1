/*
 * Holds one shared coroutine mutex, created once with the object, for credential transactions.
 */
package cn.dravitro.route.account

import kotlinx.coroutines.sync.Mutex

object AccountCredentialTransactions {
    val lock: Mutex = Mutex()
}
