package cn.dravitro.route.update

/** Lower-case hex, two digits per byte, as UpdateProtocol's digest pattern expects. */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
