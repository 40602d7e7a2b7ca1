package cn.dravitro.route.account

/**
 * Why a code is requested; wire is the value sent as "purpose".
 */
enum class CodePurpose(val wire: String) {
    LOGIN("login"),
    DELETE("delete"),
}
