/*
 * Receives WeChat open SDK callbacks. On creation and on each new intent, it lets the SDK API
 * object parse the intent and report back through onReq and onResp. onResp logs the result, passes
 * a successful login code to WxAuthHelper, and closes the activity for every other outcome.
 */
package com.fentaria.backup.xuyu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.AppUtils;
import androidx.annotation.Nullable;
import unnamed.WxAuthHelper;

/**
 * 微信授权回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, which relies on onCreate having run first.
     */
    public IWXAPI api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // Any exception from handling the launch intent is printed and swallowed, and no finish()
        // call happens on that path.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("Wx=====", new StringBuilder("errStr:").append(resp.errStr).append(",errcode:").append(resp.errCode).toString());
        int type = 0;
        // Denied, cancelled and any unlisted error code close the screen without a message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                type = resp.getType();
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                    // Only this branch leaves the activity open. The code from SendAuth.Resp goes
                    // to WxAuthHelper with this activity as context.
                    WxAuthHelper.wxAuth(this, ((SendAuth.Resp) resp).code);
                } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    // type为2：分享成功
                    finish();
                } else {
                    // A success with any other command type is shown as a failed WeChat login
                    // before the screen closes.
                    AppUtils.showShortToast(this, "微信登录失败");
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }
}
