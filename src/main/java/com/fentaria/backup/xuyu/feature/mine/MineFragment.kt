/*
 * Shows the signed-in user's avatar and nickname, or a login prompt, above a menu of action rows,
 * and sends taps to web pages, activities and confirmation dialogs. refreshView is the one redraw
 * path: loadData calls it first, the logout dialog calls it, and both EventBus subscribers call it
 * on the main thread. loadData registers with EventBus and onDestroy unregisters. Confirming
 * revoke or account deletion posts clearSession on the main-looper handler after 3000 ms;
 * clearSession then logs out, resets agreement and finishes every activity.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseFragment
import com.fentaria.backup.xuyu.feature.login.bean.FromLoginMsg
import com.fentaria.backup.xuyu.feature.login.bean.FromLogoutMsg
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountDialog
import unnamed.ActivityNavigator
import unnamed.ActivityStackManager
import unnamed.LogoutDialog
import unnamed.RevokeDialog
import unnamed.WxAuthHelper
import unnamed.extClick
import unnamed.setAgree
import unnamed.showShortToast

class MineFragment : BaseFragment() {

    /**
     * Bound to the main looper so a delayed clearSession runs on the UI thread, where refreshView
     * may touch views. clearSession empties it with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Confirming logs out at once and redraws, so the header returns to the default avatar and
     * prompt, and the logout row drops from the menu.
     */
    private fun showLogoutDialog() {
        val logoutDialog = LogoutDialog(requireActivity())
        logoutDialog.setSureListener {
            requireActivity().showShortToast("退出登录")

            WxAuthHelper.logout()
            refreshView()
        }
        logoutDialog.show()
    }
    /**
     * Two-step confirmation. Type 0 is the first dialog, and confirming it opens a second dialog
     * with type 1. Confirming that one shows the toast and schedules clearSession 3000 ms later,
     * so the user sees the message before the app closes.
     */
    private fun showAccountDialog(type:Int) {
        val accountDialog = AccountDialog(requireActivity(), type)
        accountDialog.setSureListener {
            if(type == 0) {
                showAccountDialog(1)
            }else{
                requireActivity().showShortToast("已注销，3s后将自动退出应用")
                handler.postDelayed({
                    clearSession()
                }, 3000)
            }
        }
        accountDialog.show()
    }

    /**
     * Holds one menu row. Data-class equality compares icon and title, which matters for the
     * indexOf check in refreshView.
     */
    data class MenuItem(val iconRes: Int, val title: String)
    /**
     * Shared state: buildMenuItems rewrites it and refreshView reads it while inflating rows.
     */
    private val menuItems = mutableListOf<MenuItem>()
    private fun buildMenuItems() {
        /**
         * Clearing first keeps repeated refreshes from piling up duplicate rows. Logged out gives
         * 3 rows; logged in gives 4, with logout last.
         */
        menuItems.clear()
        menuItems.add(MenuItem(R.mipmap.ic_menu_update,"版本更新"))
        menuItems.add(MenuItem(R.mipmap.ic_menu_revoke,"撤销同意用户协议"))
        menuItems.add(MenuItem(R.mipmap.ic_menu_delete ,"账号注销"))
        // 判断是否登录
        val isLogin = WxAuthHelper.isLogin()
        if (isLogin) {
            menuItems.add(MenuItem(R.mipmap.ic_menu_logout ,"退出登录"))
        }
    }
    /**
     * Order matters. Logout comes before refreshView() so the rebuilt menu drops the logout row;
     * once the view is gone (screen left or rotated within the 3 s) only the view refresh is
     * skipped. Pending callbacks are then cleared, so a second scheduled clearSession() (e.g.
     * revoke and deletion both confirmed within 3 s) never runs. Agreement is reset before every
     * activity is finished.
     */
    private fun clearSession() {
        WxAuthHelper.logout()
        if (view != null) refreshView()
        handler.removeCallbacksAndMessages(null)
        setAgree(false)
        ActivityStackManager.getInstance().finishAll()
    }
    /**
     * Every view lookup uses requireView(), which throws once the view is destroyed, so
     * clearSession checks view first. The header is filled from the login state, then the menu
     * container is rebuilt from a fresh menuItems.
     */
    private fun refreshView() {
        // 判断是否登录
        val isLogin = WxAuthHelper.isLogin()
        if (isLogin) {
            // 已登录，加载用户信息
            val userBean = WxAuthHelper.getUserBean()
            // Glide.with(this) ties the load to the fragment's lifecycle. default_head shows while
            // loading and again if the load fails.
            Glide.with(this)
                .load(userBean?.headPicture)
                .error(R.mipmap.default_head)
                .placeholder(R.mipmap.default_head)
                .into(requireView().findViewById<ImageView>(R.id.iv_avatar))
            requireView().findViewById<TextView>(R.id.tv_username).text = WxAuthHelper.getUserBean()?.nickname
        } else {
            // 未登录，显示默认信息
            requireView().findViewById<TextView>(R.id.tv_username).text = "点击头像登录"
            requireView(). findViewById<ImageView>(R.id.iv_avatar).setImageResource(R.mipmap.default_head)
        }
        buildMenuItems()
        // Emptying the container first makes each redraw replace the rows instead of adding a
        // second set.
        requireView().findViewById<LinearLayout>(R.id.menuContainer).removeAllViews()
        menuItems.forEach { item ->
            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_mine_menu, requireView().findViewById<LinearLayout>(R.id.menuContainer), false)
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.iconRes)
            itemView.findViewById<TextView>(R.id.tvTitle).text = item.title
            // Only the first row hides its divider. For example, when logged in, "版本更新" is at
            // index 0 with no line and the other three show one. With distinct titles, indexOf
            // returns the row's own position.
            itemView.findViewById<View>(R.id.view_line).visibility = if (menuItems.indexOf(item) == 0) {
                View.GONE
            } else {
                View.VISIBLE
            }
            itemView.extClick {
                // Dispatch is by title text, so renaming a title in buildMenuItems needs the
                // matching branch here renamed as well.
                when (item.title) {
                    "版本更新" -> {
                        requireContext().showShortToast("您已是最新版本")
                    }
                    "用户协议" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), WebAgreeActivity::class.java,
                            "url" to "user_agreement",
                            "title" to "用户协议",
                            "type" to 0
                        )
                    }
                    "隐私协议" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), WebAgreeActivity::class.java,
                            "url" to "privacy_agreement",
                            "title" to "隐私协议",
                            "type" to 0
                        )
                    }
                    "撤销同意用户协议" -> showRevokeAgreementDialog()
                    "第三方SDK列表" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), WebAgreeActivity::class.java,
                            "url" to "sdk_list_agreement",
                            "title" to "第三方SDK列表",
                            "type" to 0
                        )
                    }
                    "个人信息明示清单" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), WebAgreeActivity::class.java,
                            "url" to "detailed_list_agreement",
                            "title" to "个人信息明示清单",
                            "type" to 0
                        )
                    }
                    "关于我们" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), AboutUsActivity::class.java,
                        )
                    }
                    "意见反馈" -> {
                        ActivityNavigator.internalStartActivity(
                            requireActivity(), FeedbackActivity::class.java,
                        )
                    }
                    "账号注销" -> {
                        showAccountDialog(0)
                    }
                    "退出登录" -> {
                        showLogoutDialog()
                    }
                }
            }
            requireView().findViewById<LinearLayout>(R.id.menuContainer).addView(itemView)
        }
    }

    /**
     * Confirming shows the toast, then schedules clearSession after 3000 ms on the shared handler.
     * Confirming deletion in the same window queues a second call, which the first call removes.
     */
    private fun showRevokeAgreementDialog() {
        val revokeDialog = RevokeDialog(requireActivity())
        revokeDialog.setSureListener {
            requireActivity().showShortToast("已撤销协议，3s后将自动退出应用")
            handler.postDelayed({
                clearSession()
            }, 3000)
        }
        revokeDialog.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Pairs with the register call in loadData, so events stop reaching the fragment once it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so this redraw can touch views safely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(fromLoginMsg: FromLoginMsg) {
        refreshView()
    }

    @SuppressLint("MissingInflatedId")
    override fun loadData() {
        // Registration comes before the first refreshView, so login or logout events posted from
        // here on are delivered.
        EventBus.getDefault().register(this)

        //点击备案
        val tvBeian = requireView().findViewById<TextView>(R.id.tv_beian)
        // ORing in the flag adds the underline and keeps the paint's other flags.
        tvBeian.paint.apply { flags = flags or Paint.UNDERLINE_TEXT_FLAG } // 下划线
        tvBeian.extClick {
            // Passes a full URL with type 2, while the agreement entries pass a short key with
            // type 0.
            ActivityNavigator.internalStartActivity(
                requireActivity(), WebAgreeActivity::class.java,
                "url" to "https://beian.miit.gov.cn/#/Integrated/recordQuery",
                "title" to "备案",
                "type" to 2
            )
        }
        // 头像点击，触发登录逻辑
        val avatarView = requireView().findViewById<ImageView>(R.id.iv_avatar)
        avatarView.extClick {
            // The callback here is empty, so the header is not redrawn from this click path.
            // Redraws happen through the FromLoginMsg and FromLogoutMsg subscribers.
            WxAuthHelper.checkLogin(requireActivity()) {
                // 已登录回调
            }
        }

        // 用户名点击，触发登录逻辑
        val tvUsername = requireView().findViewById<TextView>(R.id.tv_username)
        tvUsername.extClick {
            WxAuthHelper.checkLogin(requireActivity()) {
                // 已登录回调
            }
        }
        // 用户协议点击事件
        val llUserAgreement = requireView().findViewById<LinearLayout>(R.id.ll_protocol)
        llUserAgreement.extClick {
            ActivityNavigator.internalStartActivity(
                requireActivity(), WebAgreeActivity::class.java,
                "url" to "user_agreement",
                "title" to "用户协议",
                "type" to 0
            )
        }
        // 隐私协议点击事件
        val llPrivacyAgreement = requireView().findViewById<LinearLayout>(R.id.ll_privacy)
        llPrivacyAgreement.extClick {
            ActivityNavigator.internalStartActivity(
                requireActivity(), WebAgreeActivity::class.java,
                "url" to "privacy_agreement",
                "title" to "隐私协议",
                "type" to 0
            )
        }
        // 关于我们点击事件
        val llAboutUs = requireView().findViewById<LinearLayout>(R.id.ll_about_us)
        llAboutUs.extClick {
            ActivityNavigator.internalStartActivity(
                requireActivity(), AboutUsActivity::class.java,
            )
        }
        // 意见反馈点击事件
        val llFeedback = requireView().findViewById<LinearLayout>(R.id.ll_feedback)
        llFeedback.extClick {
            ActivityNavigator.internalStartActivity(
                requireActivity(), FeedbackActivity::class.java,
            )
        }
        // Runs last, after all listeners are set, and draws the initial header and menu.
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(fromLogoutMsg: FromLogoutMsg) {
        // Logs the login state seen when the logout event arrives, then redraws the same way the
        // login subscriber does.
        Log.e("Ok::::", "islogin=" + WxAuthHelper.isLogin())
        refreshView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
