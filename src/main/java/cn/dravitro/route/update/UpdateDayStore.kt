package cn.dravitro.route.update

/** Stores the day of the last update check so automatic checks run only once per day. */
interface UpdateDayStore {
    /**
     * Null means no check is recorded. The value is compared by equality with today's string.
     */
    var lastCheckDay: String?
}
