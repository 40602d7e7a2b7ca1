/*
 * Lists the five update commands as a fixed enum, so handlers can switch over them exhaustively.
 */
package cn.dravitro.route.ui.screens

enum class UpdateAction {
    CHECK, DOWNLOAD, CANCEL, INSTALL, DISMISS
}
