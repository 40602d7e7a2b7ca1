/*
 * A closable channel that sends one command and returns the helper's reply.
 */
package cn.dravitro.route.device

interface HelperLink : AutoCloseable {
    fun command(command: String, session: String = "", elapsed: Long = 0): HelperReply
}
