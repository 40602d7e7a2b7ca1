/*
 * Runs the account screens end to end through MainActivity against AccountServiceStub, with the
 * key store stubbed and hosts routed by the dravitro.hosts system property. The test taps and
 * types by visible text and polls for expected texts with await. Each phase recreates the activity
 * and opens the account page again. The phases cover the policy and privacy page, login, a trial
 * claim, cancelling a deletion, local logout, logout on all devices, a failed server revoke, and
 * finally account deletion with a delete code. The stub's clock is this test's clock field, so
 * login() can move it forward.
 */
package cn.dravitro.route.account

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.app.MainActivity
import cn.dravitro.app.grantUserSettings
import cn.dravitro.app.settle
import cn.dravitro.app.tap
import cn.dravitro.app.texts
import cn.dravitro.app.type
import cn.dravitro.stubs.AccountServiceStub
import cn.dravitro.stubs.AndroidKeyStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The e-mail account through MainActivity against the account stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Passed to the stub as its clock. login() adds 61 s to it each time.
     */
    private var clock = System.currentTimeMillis()
    private val email = "runner@example.com"

    @Test
    fun accountJob() {
        AndroidKeyStoreStub.install()
        AccountServiceStub.trustForThisProcess()
        // The temp file is deleted right away, so only its path serves as the stub's outbox.
        val outbox = File.createTempFile("outbox", ".txt").apply { delete() }
        AccountServiceStub(outbox, now = { clock }).start().use { stub ->
            System.setProperty("dravitro.hosts", stub.hostMapping())
            grantUserSettings()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.await("退出")
                compose.tap("退出")
                // A playable route, so the trial claim is offered as ready.
                scenario.onActivity { runBlocking { it.repository.importConfig(CONFIG); it.repository.select("t", "r") } }
                compose.open()
                compose.await("服务器开放 7 天试用；重复领取不会延长。")
                compose.tap("《隐私说明》")
                compose.await("AndroidKeyStore")
                compose.tap("返回")
                compose.login(stub)
                compose.tap("主动领取 7 天试用")
                compose.await("当前暂不可领取试用。")
                compose.tap("注销账号")
                compose.tap("取消注销")
                // After the cancel, the button that sends a deletion code is gone.
                check("发送注销专用验证码" !in compose.texts())

                scenario.recreate()
                compose.open()
                compose.await(email)
                compose.tap("退出本机")
                compose.await("已退出本机账号。")
                compose.login(stub)
                compose.tap("退出全部设备")
                compose.await("已退出全部设备。")

                scenario.recreate()
                compose.open()
                compose.login(stub)
                // Maps the host to closed port 1, so the server revoke during logout fails and the
                // local-only option is offered.
                System.setProperty("dravitro.hosts", "api.example=127.0.0.1:1")
                compose.tap("退出本机")
                compose.await("服务器撤销失败")
                compose.tap("无法撤销服务器，仅退出本机")
                compose.await("仅已退出本机；服务器上的登录未确认撤销。")
                // Restores the stub mapping for the deletion phase.
                System.setProperty("dravitro.hosts", stub.hostMapping())

                scenario.recreate()
                compose.open()
                compose.login(stub)
                compose.tap("注销账号")
                compose.tap("发送注销专用验证码")
                compose.await("注销专用验证码已发送")
                // Reads the code the stub issued for this address and purpose. The !! fails the
                // test if none was issued.
                compose.type("注销验证码", stub.codeFor(email, "delete")!!)
                compose.tap("确认永久注销账号")
                compose.await("服务器账号已注销")
            }
        }
    }

    private fun ComposeTestRule.open() {
        await("设置")
        tap("设置")
        tap("打开我的账号")
    }

    private fun ComposeTestRule.login(stub: AccountServiceStub) {
        // Moves the stub's clock 61 s forward before every login, so a second login in the same
        // run is not held back by the previous code's resend wait.
        clock += 61_000
        await("账号 · 未登录")
        type("邮箱", email)
        // The consent control is found by tag and scrolled into view before the click.
        onNodeWithTag("account-consent").performScrollTo().performClick()
        settle(200)
        tap("发送登录验证码")
        await("验证码已发送")
        // A resend countdown is shown once a code has been sent.
        check(texts().any { it.endsWith(" 秒后可重发") })
        type("邮箱验证码", stub.codeFor(email, "login")!!)
        tap("验证并登录 / 注册")
        await("尚未领取试用")
    }

    private fun ComposeTestRule.await(text: String) {
        // Polls up to 100 times, sleeping 30 ms and settling between tries, then fails and lists
        // the visible texts.
        repeat(100) {
            if (texts().any { text in it }) return
            Thread.sleep(30)
            settle(100)
        }
        error("'$text' not in ${texts()}")
    }

    private companion object {
        /**
         * One school t with closed route r, built as four corner points 0.001° apart, a small
         * square near 31 N, 121 E.
         */
        val CONFIG = """{"schemaVersion":1,"coordinateSystem":"WGS84","schools":[{"id":"t","name":"测试","campus":"本部",
            "campusId":"main","defaultRouteId":"r","routes":[{"id":"r","name":"测试路线","closed":true,"points":[""" +
            listOf(0 to 0, 1 to 0, 1 to 1, 0 to 1).mapIndexed { i, (a, b) ->
                """{"id":"P$i","coordinate":{"latitude":${31 + a * 0.001},"longitude":${121 + b * 0.001}}}"""
            }.joinToString(",") + "]}]}]}"
    }
}
