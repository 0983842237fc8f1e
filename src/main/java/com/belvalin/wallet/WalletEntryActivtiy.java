/*
 * Runs one wallet transaction screen. onCreate copies every intent extra except PAY_TYPE into
 * params, validates them, shows a title and opens the security keyboard, which uses the bank's pin
 * key. Confirming on the keyboard calls submit, which adds the keyboard cipher as payPassword and
 * sends recharge, pay or withdraw through HrSdkClient according to PAY_TYPE. Bad parameters, a
 * missing pin key, a back press and the bank's reply all go through report, which hands the map to
 * the static callback and closes the screen.
 */
package com.belvalin.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belvalin.SHRB.HrSdkClient;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.entity.PaymentSdk;
import com.belvalin.utils.ResultMapUtil;
import com.torvenor.walletsdk.Common;
import com.torvenor.walletsdk.ErrorMessage;
import com.torvenor.walletsdk.SHRBWalletSDK;

import java.util.HashMap;
import java.util.Map;

import cn.lanriza.keyboard.security.UnionCommonPINCrypto;
import cn.lanriza.keyboard.view.UnionKeyboardListener;
import cn.lanriza.keyboard.view.UnionSecurityKeyboard;

/**
 * 钱包交易页：PaymentSdk以PAY_TYPE（Recharge/Spend/Extract）和订单参数启动。用户在安全键盘上输入支付密码，
 * 密码以银行公钥加密后与订单参数一起交给华瑞银行完成交易；结果Map交给callback，然后关闭。
 */
public class WalletEntryActivtiy extends Activity {

    /**
     * 结果回调，由PaymentSdk在启动本页前设置；报告一次后清空
     */
    public static WDResultCallback callback;

    /**
     * Read from the PAY_TYPE extra; a value other than Recharge, Spend or Extract is rejected only
     * when submit runs.
     */
    private String payType;
    private final HashMap<String, Object> params = new HashMap<>();
    private UnionSecurityKeyboard keyboard;
    /**
     * Set on the first confirm. It blocks a second submission and makes back presses be ignored
     * while the bank call runs.
     */
    private boolean submitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_entry);
        payType = getIntent().getStringExtra("PAY_TYPE");
        Bundle extras = getIntent().getExtras();
        // Every extra except PAY_TYPE becomes a request parameter, so the order fields from the
        // launcher reach the bank as they were given.
        for (String key : extras.keySet()) {
            if (!"PAY_TYPE".equals(key)) {
                params.put(key, extras.get(key));
            }
        }
        if (Common.checkData(params, 0, this)) {
            // checkData has already set the result and finished this screen.
            report(false, ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(), "参数有误"));
            return;
        }
        String pinKey = SHRBWalletSDK.getPinKey();
        // getPinKey stays null until SHRBWalletSDK.init has succeeded, and without it no password
        // can be encrypted, so the screen ends with CODE_SDK000001.
        if (pinKey == null) {
            report(false, ResultMapUtil.generateHRMap(ErrorMessage.getErrorMap(ErrorMessage.CODE_SDK000001)));
            return;
        }
        // A Spend with mchName "Shop" and payFee "12.50" is titled "Shop 12.50"; any type other
        // than Recharge or Spend is titled as a withdrawal.
        String title = PaymentSdk.TYPE_RECHARGE.equals(payType) ? "充值 " + params.get("tranAmt")
                : PaymentSdk.TYPE_SPEND.equals(payType) ? params.get("mchName") + " " + params.get("payFee")
                : "提现 " + params.get("tranAmt");
        ((TextView) findViewById(R.id.wallet_entry_title)).setText(title);

        keyboard = new UnionSecurityKeyboard(this, 1, true, 6, new UnionKeyboardListener() {
            @Override
            public void onShow(String text) {
            }

            @Override
            public void onDismiss(String text) {
            }

            @Override
            public void onConfirm(String text) {
                submit();
            }

            @Override
            public void onDelete(String text) {
            }

            @Override
            public void onInputFull(String text) {
            }

            @Override
            public void onInput(String text) {
            }

            @Override
            public void onClear(String text) {
            }
        });
        // Uses the same RSA algorithm, pay PIN type and fill mode that SHRBWalletSDK.openWallet
        // uses when it encrypts a clear password.
        keyboard.setCrypto(new UnionCommonPINCrypto(UnionCommonPINCrypto.ALGORITHM_TYPE_RSA, pinKey,
                UnionCommonPINCrypto.PIN_TYPE_PAY, UnionCommonPINCrypto.FILL_MODE_FIX));
        keyboard.bindEditView(findViewById(R.id.wallet_entry_password));
        keyboard.show();
    }

    /**
     * 确认密码后提交银行（只提交一次）
     */
    private void submit() {
        if (submitted) {
            return;
        }
        submitted = true;
        params.put("payPassword", keyboard.getCipher());
        HrSdkClient client = new HrSdkClient(new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> info) {
                report(true, info);
            }

            @Override
            public void onFail(Map<String, Object> info) {
                report(false, info);
            }
        });
        if (PaymentSdk.TYPE_RECHARGE.equals(payType)) {
            client.recharge(params);
        } else if (PaymentSdk.TYPE_SPEND.equals(payType)) {
            client.pay(params);
        } else if (PaymentSdk.TYPE_EXTRACT.equals(payType)) {
            client.withdraw(params);
        } else {
            report(false, ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(), "PAY_TYPE参数有误"));
        }
    }

    @Override
    public void onBackPressed() {
        // Once the password is submitted, the bank's answer ends this screen.
        if (submitted) {
            return;
        }
        report(false, ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.CANCEL.toString(), "用户取消"));
    }

    /**
     * Takes the static callback and clears it before using it, so only the first report reaches
     * the caller; later reports still dismiss the keyboard and finish but deliver nothing. finish
     * is skipped when the screen is already finishing, as it is after checkData.
     */
    private void report(boolean success, Map<String, Object> map) {
        WDResultCallback cb = callback;
        callback = null;
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.dismiss();
        }
        if (!isFinishing()) {
            finish();
        }
        if (cb != null) {
            if (success) {
                cb.onSucess(map);
            } else {
                cb.onFail(map);
            }
        }
    }
}
