/*
 * Robolectric tests of the screens reached from the mine tab. They cover the feedback form posted
 * to the API server stub and its input checks, the contact dialog that copies a QQ number, the
 * about page's version, and WebAgreeActivity choosing its address by type. The file also checks
 * the isContainChinese and DeviceId helpers. The web helper starts WebAgreeActivity with an MMKV
 * key as its url extra. loadedUrl reads what its WebView last loaded from the Robolectric shadow.
 * Each test starts from MineTestSupport.reset, which empties the stored agreement addresses and
 * login keys.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.click
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.next
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.openMineTab
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.start
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.toast
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.DeviceId
import unnamed.isContainChinese
import unnamed.getMmkvString
import unnamed.setMmkv

/** Screens opened from the mine tab: feedback, contact, about us, web pages and their rules. */
@RunWith(RobolectricTestRunner::class)
class MineScreensTest {
    /**
     * The application context is used for system services, the clipboard, settings and building
     * intents.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MineTestSupport.reset()

    @After
    fun tearDown() = MineTestSupport.done()

    /**
     * This is null until the page loads something, which is why the waits below use ?. before
     * comparing.
     */
    private fun loadedUrl(web: WebAgreeActivity): String? =
        shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun web(url: String, type: Int): WebAgreeActivity = start(WebAgreeActivity::class.java,
        Intent(app, WebAgreeActivity::class.java).putExtra("url", url).putExtra("title", "T").putExtra("type", type))

    /**
     * The screen is opened through the mine tab row rather than started directly, so the row's
     * intent is checked as well.
     */
    private fun openFeedback(): FeedbackActivity {
        val main = openMineTab()
        click(main.findViewById(R.id.ll_feedback))
        return next(main, FeedbackActivity::class.java)
    }

    /**
     * setText replaces earlier text, so fill can be called repeatedly on one screen, as the
     * check-order test does.
     */
    private fun FeedbackActivity.fill(content: String, phone: String) {
        findViewById<EditText>(R.id.etContent).setText(content)
        findViewById<EditText>(R.id.etPhone).setText(phone)
    }

    @Test
    fun feedbackIsPostedWithDeviceIdAndVersion() {
        val feedback = openFeedback()
        assertEquals("意见反馈", feedback.findViewById<TextView>(R.id.tv_title).text)
        click(feedback.findViewById(R.id.rbBug))
        feedback.fill("闪退了", "13800138000")
        click(feedback.findViewById(R.id.btnSubmit))
        waitFor { feedback.isFinishing }
        assertEquals("提交成功", toast())
        val sent = ApiServerStub.feedback().last()
        // Choosing the rbBug option is sent as feedbackType "3".
        assertEquals("3", sent["feedbackType"])
        assertEquals("闪退了", sent["content"])
        assertEquals("13800138000", sent["contactInformation"])
        assertEquals(DeviceId.udid, sent["deviceId"])
        // 1.0.0 is the app's version name, the same one the about page shows with a V prefix.
        assertEquals("1.0.0", sent["appVersion"])
    }

    @Test
    fun feedbackChecksNetworkThenContentThenPhone() {
        val feedback = start(FeedbackActivity::class.java)
        val submit = feedback.findViewById<TextView>(R.id.btnSubmit)
        // The current network is saved, replaced by none to simulate being offline, then restored
        // so the content and phone checks can run.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        click(submit)
        assertEquals("当前网络错误，请检查网络", toast())
        cm.setActiveNetworkInfo(network)

        // Content made only of spaces and a newline is treated as empty.
        feedback.fill(" \n ", "13800138000")
        click(submit)
        assertEquals("反馈内容不能为空", toast())
        // A 10-digit number is one digit short of the 11-digit mobile format, so it is rejected
        // and the screen stays open.
        feedback.fill("内容", "1380013800")
        click(submit)
        assertEquals("请输入正确的手机号码", toast())
        assertFalse(feedback.isFinishing)

        // 250 characters are cut to 200, and the limit toast appears while typing, without any
        // submit.
        feedback.fill("字".repeat(250), "")
        assertEquals(200, feedback.findViewById<EditText>(R.id.etContent).length())
        assertEquals("已达到最大输入限制", toast())
    }

    @Test
    fun contactDialogCopiesQq() {
        val feedback = start(FeedbackActivity::class.java)
        click(feedback.findViewById(R.id.tvContactService))
        val dialog = ShadowDialog.getLatestDialog()
        // tv_kf2 shows the QQ number. Copying puts that same text on the clipboard and closes the
        // dialog.
        assertEquals("1234567890", dialog.findViewById<TextView>(R.id.tv_kf2).text)
        click(dialog.findViewById(R.id.tv_copy))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("1234567890", clip.getItemAt(0).text)
        assertEquals("复制成功", toast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aboutUsShowsVersionName() {
        val main = openMineTab()
        click(main.findViewById(R.id.ll_about_us))
        val about = next(main, AboutUsActivity::class.java)
        assertEquals("关于我们", about.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("V1.0.0", about.findViewById<TextView>(R.id.tv_version).text)
    }

    @Test
    fun agreementFromServerFilingLinkAndBackHistory() {
        val main = openMineTab()
        click(main.findViewById(R.id.ll_protocol))
        val page = next(main, WebAgreeActivity::class.java)
        // The protocol row makes the page fetch the user agreement address from the server. That
        // address is loaded and stored under user_agreement, and the same fetch also fills
        // privacy_agreement.
        waitFor { loadedUrl(page)?.endsWith("agreement/user.html") == true }
        assertEquals(loadedUrl(page), getMmkvString("user_agreement"))
        assertTrue(getMmkvString("privacy_agreement").endsWith("agreement/privacy.html"))

        // the page history is the WebView engine's: two pages visited, back walks it first
        val history = shadowOf(page.findViewById<WebView>(R.id.webView))
        // The current page plus one more page give the WebView something to go back to. After one
        // goBack nothing is left, so the second back press closes the screen.
        history.pushEntryToHistory(loadedUrl(page))
        history.pushEntryToHistory("https://example.com/next")
        page.onBackPressed()
        assertEquals(1, history.goBackInvocations)
        assertFalse(page.isFinishing)
        page.onBackPressed()
        assertTrue(page.isFinishing)

        click(main.findViewById(R.id.tv_beian))
        val filing = next(main, WebAgreeActivity::class.java)
        // The filing link is a fixed address, loaded without any fetch.
        assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", loadedUrl(filing))
    }

    @Test
    fun webPageAddressByType() {
        // type 1: a stored address is used as it is, no fetch
        setMmkv("privacy_agreement", "https://stored.example/p.html")
        // This is checked without waiting because no fetch is involved.
        assertEquals("https://stored.example/p.html", loadedUrl(web("privacy_agreement", 1)))
        // type 0 always fetches and replaces the stored address
        val fetched = web("privacy_agreement", 0)
        // Until this wait succeeds, the example address stored above is what would be shown.
        waitFor { loadedUrl(fetched)?.endsWith("agreement/privacy.html") == true }
        // a key the server never fills, and an unknown key, end on the error page
        val sdk = web("sdk_list_agreement", 1)
        waitFor { loadedUrl(sdk) == "https://error/" }
        val unknown = web("other", 0)
        waitFor { loadedUrl(unknown) == "https://error/" }
    }

    @Test
    fun chineseTextIsFoundByItsCharactersOnly() {
        assertTrue(isContainChinese("abc意见"))
        assertFalse(isContainChinese("New Name"))
    }

    @Test
    fun deviceIdIsKeptOnceMade() {
        // Both the in-memory cache and the stored copy are cleared, so the id has to be made from
        // ANDROID_ID.
        DeviceId.cachedUdid = null
        setMmkv(DeviceId.UDID_KEY, "")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val id = DeviceId.udid
        // The made id is "2" followed by 32 lowercase hex digits, and it is saved to MMKV at once.
        assertTrue(id.matches(Regex("2[0-9a-f]{32}")))
        assertEquals(id, getMmkvString(DeviceId.UDID_KEY))

        DeviceId.cachedUdid = null
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "other")
        // With the cache cleared and ANDROID_ID changed, the stored copy is still returned, so a
        // kept id never changes.
        assertEquals(id, DeviceId.udid)
        // a one-off id leaves the kept one alone
        assertTrue(DeviceId.getUdidWithPrefix("t", false).startsWith("t2"))
        assertEquals(id, DeviceId.udid)
        assertEquals(id, getMmkvString(DeviceId.UDID_KEY))
    }
}
