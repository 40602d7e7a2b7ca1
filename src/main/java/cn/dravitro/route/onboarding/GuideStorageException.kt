/*
 * Thrown when the claim flag can't be saved; its message becomes the coordinator's error.
 */
package cn.dravitro.route.onboarding

class GuideStorageException : Exception("无法保存首次引导记录；本次不自动打开，可稍后在设置中重新查看引导。")
