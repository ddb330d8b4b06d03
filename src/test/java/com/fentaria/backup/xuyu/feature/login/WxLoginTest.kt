/*
 * Robolectric tests of WeChat login, from the mine tab's username into the login screen, through
 * the agreement check, then into the callback page WXEntryActivity and finally the login state
 * that WxAuthHelper reads from MMKV. The callback page is driven without any WeChat app: answer
 * starts it and passes it a response object directly, and auth builds the SendAuth.Resp it
 * receives. Each test begins from MineTestSupport.reset (logged out, consent given, API server
 * stub running). Each ends with done, which gives RxJava back its own computation scheduler.
 */
package com.fentaria.backup.xuyu.feature.login

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.login.bean.FromLoginMsg
import com.fentaria.backup.xuyu.feature.login.bean.UserBean
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.click
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.next
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.openMineTab
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.start
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.toast
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.username
import com.fentaria.backup.xuyu.feature.mine.MineTestSupport.waitFor
import com.fentaria.backup.xuyu.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import unnamed.WxAuthHelper
import unnamed.getAccessToken
import unnamed.getMmkvString
import unnamed.loginState
import unnamed.setMmkv
import unnamed.setUserBean

/** WeChat login: the login screen, WeChat's callback page and the login state kept in MMKV. */
@RunWith(RobolectricTestRunner::class)
class WxLoginTest {

    @Before
    fun setUp() = MineTestSupport.reset()

    @After
    fun tearDown() = MineTestSupport.done()

    /**
     * code defaults to null, matching the refusal answers. Only the ERR_OK answers below pass a
     * code.
     */
    private fun auth(errCode: Int, code: String? = null) = SendAuth.Resp().also {
        it.errCode = errCode
        it.code = code
    }

    /**
     * onResp is called on a page that is already running, and the page is returned so callers can
     * poll isFinishing.
     */
    private fun answer(resp: BaseResp): WXEntryActivity =
        start(WXEntryActivity::class.java).also { it.onResp(resp) }

    @Test
    fun weChatLoginFromMineTab() {
        val main = openMineTab()
        click(main.findViewById(R.id.tv_username))
        val login = next(main, WxLoginActivity::class.java)

        // Before the agreement box is ticked, the login button stops at the consent toast ("login
        // needs the user agreement").
        click(login.findViewById(R.id.iv_login_weixin))
        assertEquals("登录需要同意用户协议", toast())
        click(login.findViewById(R.id.iv_select_agree))
        assertTrue(login.findViewById<ImageView>(R.id.iv_select_agree).isSelected)
        // The same button can be clicked again because click advances the throttle clock by 3 s.
        // With consent given, the next check asks for the WeChat client to be installed, and the
        // test environment has none.
        click(login.findViewById(R.id.iv_login_weixin))
        assertEquals("请安装微信客户端", toast())

        // WeChat's part: its answer with a code reaches the callback page
        val entry = answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-1"))
        // The code is exchanged over the API server stub and the result comes back on the main
        // looper, so this polls instead of idling once.
        waitFor { entry.isFinishing }
        assertTrue(WxAuthHelper.isLogin())
        assertEquals(getMmkvString("access_token"), WxAuthHelper.getUserBean()!!.token)
        // A successful login also closes the login screen and refreshes the mine header with the
        // saved nickname.
        assertTrue(login.isFinishing)
        assertEquals(WxAuthHelper.getUserBean()!!.nickname, username(main))
        assertEquals("退出登录", MineTestSupport.menuTitles(main).last())
        // the code check goes through the app's server, which holds the app secret
        assertEquals(0, runBlocking { getAccessToken("wx-code-2") })
        // 0 is the result for a code the stub server accepts, and 1 for the empty code it refuses.
        assertEquals(1, runBlocking { getAccessToken("") })
    }

    @Test
    fun agreementLinksOpenPages() {
        val login = start(WxLoginActivity::class.java)
        val text = login.findViewById<TextView>(R.id.tv_agreement)
        // The agreement text carries exactly two clickable spans. The test expects the user
        // agreement span first, then the privacy span.
        val spans = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, spans.size)
        for ((span, key) in spans.zip(listOf("user_agreement", "privacy_agreement"))) {
            span.onClick(text)
            val intent = shadowOf(login).nextStartedActivity
            // The url extra is the MMKV key name, not an address. Type 1 tells WebAgreeActivity to
            // use the stored address.
            assertEquals(key, intent.getStringExtra("url"))
            assertEquals(1, intent.getIntExtra("type", 0))
        }
    }

    @Test
    fun wxEntryResponseBranches() {
        // Each refusal code only closes the page.
        for (code in listOf(BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED)) {
            assertTrue(answer(auth(code)).isFinishing)
        }
        // Toasts were reset in setUp, so null means none of the three refusals showed a toast.
        assertNull(toast())
        // a share answer closes the page; any other OK answer is a failed login
        assertTrue(answer(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }).isFinishing)
        assertNull(toast())
        assertTrue(answer(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }).isFinishing)
        // "WeChat login failed" is shown for an OK answer that is neither an auth nor a share
        // response.
        assertEquals("微信登录失败", toast())
        // the server refuses an empty code
        MineTestSupport.reset()
        val refused = answer(auth(BaseResp.ErrCode.ERR_OK, ""))
        waitFor { refused.isFinishing }
        assertEquals("微信登录失败", toast())
        assertFalse(WxAuthHelper.isLogin())
    }

    /**
     * A subscriber that records the tag of every FromLoginMsg. The method must stay public for
     * EventBus to find it.
     */
    class Events {
        val tags = mutableListOf<Int>()
        @Subscribe fun on(msg: FromLoginMsg) { tags += msg.tag }
    }

    @Test
    fun loginStateComesFromMmkv() {
        setMmkv("is_login", true)
        // is_login alone is not enough. A saved, parsable user is also required.
        assertFalse(loginState)            // no user saved
        setUserBean(UserBean(token = "t", nickname = "n"))
        assertTrue(loginState)
        setMmkv("is_login", false)
        assertFalse(WxAuthHelper.isLogin())
        setMmkv("is_login", true)
        setMmkv("userBean", "{broken")
        // Unparsable user JSON counts as logged out rather than throwing.
        assertFalse(WxAuthHelper.isLogin())

        setUserBean(UserBean(token = "t", nickname = "n"))
        val events = Events().also { EventBus.getDefault().register(it) }
        WxAuthHelper.logout()
        // EventBus delivers to this subscriber on the posting thread, so the tag is recorded
        // before unregistering. Unregistering keeps the process-wide default bus free of this
        // object for later tests.
        EventBus.getDefault().unregister(events)
        assertFalse(loginState)
        assertEquals("", getMmkvString("access_token"))
        // logout posts exactly one FromLoginMsg, with tag 2.
        assertEquals(listOf(2), events.tags)
    }
}
