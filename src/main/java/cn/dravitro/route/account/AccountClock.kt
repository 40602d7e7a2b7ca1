/*
 * Supplies the current wall-clock time in milliseconds as a plain function.
 */
package cn.dravitro.route.account

private object AccountClock : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
