/*
 * Holds the state, publisher and capability strings from one helper reply.
 */
package cn.dravitro.route.device

data class HelperReply(val state: String, val publisher: String, val capability: String)
