/*
 * Exception type for update identity failures, with no message.
 */
package cn.dravitro.route.update

class UpdateIdentityException : IllegalStateException()
