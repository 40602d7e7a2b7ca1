/*
 * Deletes leftover update-*.part and update-*.apk regular files that sit directly in the given
 * directory.
 */
package cn.dravitro.route.update

import java.io.File

internal fun cleanStaleUpdates(directory: File) {
    val root = directory.canonicalFile
    directory.listFiles()?.filter { it.name.matches(Regex("update-.*\\.(part|apk)")) }
        ?.forEach { it.takeIf { file -> file.canonicalFile.parentFile == root && file.isFile }?.delete() }
}
