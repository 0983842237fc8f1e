/*
 * Uses the WDPwSDK instance as a calling app would, against a wallet platform server and a bank
 * server started for each test. setUp registers one merchant on the platform and a matching fund
 * app at the bank, whose notify address points back at the platform, then points both SDKs at
 * those servers. Each call goes through start, which collects the callback into a Res, and await,
 * which pumps the main looper. When a call opens WalletEntryActivtiy, await types a PIN on that
 * screen's keyboard dialog, or backs out. Parameter arrays are built by small helpers, and with()
 * overrides keys, because later pairs replace earlier ones in the map.
 */
package com.belvalin.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvalin.utils.ResultMapUtil;
import com.torvenor.walletsdk.SHRBWalletSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.wallet.BankServer;
import stubs.wallet.WalletPlatformServer;

/** WDPwSDK as a calling app uses it, against the wallet platform and bank stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WDPwSDKTest {

    /**
     * FUND and SECRET must match the bank's fund app; the init refusals show what each mismatch
     * gives.
     */
    private static final String MER = "mer001", KEY = "merkey-0123456789", FUND = "fund-000000000000000000001", SECRET = "s3cret";
    /**
     * The pay password set when a wallet is built, and typed on every wallet screen by ok.
     */
    private static final String PIN = "246810";

    /**
     * Matches the shape of the SDK methods, so each can be passed as sdk::method.
     */
    interface Op {
        void run(Map<String, Object> params, WDResultCallback callback);
    }

    /**
     * map stays null until either callback runs; ok is set only by onSucess; screen keeps the last
     * wallet screen intent the call opened.
     */
    static class Res {
        boolean ok;
        Map<String, Object> map;
        Intent screen;

        Object get(String key) {
            return map.get(key);
        }
    }

    private final WDPwSDK sdk = WDPwSDK.getInstance();
    private WalletPlatformServer platform;
    private BankServer bank;
    private Activity activity;
    /**
     * Filled by user() and used by the parameter helpers; they stay null in tests that never log
     * in.
     */
    private String openID, personUnionID;

    @Before
    public void setUp() throws Exception {
        platform = new WalletPlatformServer();
        bank = new BankServer();
        platform.addMerchant(MER, KEY, "健康商城", FUND, SECRET);
        // The bank notifies the platform at its /notify path.
        bank.addFundApp(FUND, SECRET, platform.url() + "/notify");
        WDGlobalSetting.serverUrl = platform.url();
        SHRBWalletSDK.serverUrl = bank.url();
        // A plain Activity serves as the Context, and as the Activity the wallet screens are
        // started from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        platform.stop();
        bank.stop();
    }

    /**
     * Reads key, value pairs; an odd length throws. A repeated key keeps its last value, which
     * with() relies on, and a null value is kept as null.
     */
    private Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Returns at once; the callback may fill res now or later, which await waits for.
     */
    private Res start(Op op, Object... kv) {
        final Res res = new Res();
        op.run(params(kv), new WDResultCallback() {
            public void onSucess(Map<String, Object> info) {
                res.ok = true;
                res.map = info;
            }

            public void onFail(Map<String, Object> info) {
                res.map = info;
            }
        });
        return res;
    }

    /** Waits for the answer; a wallet screen the call opens gets pin typed (null: the user backs out). */
    private Res await(Res res, String pin) throws Exception {
        // Polls every 5 ms for up to 10 s. Each pass idles the main looper so posted callbacks
        // run, and checks whether the SDK started a wallet screen.
        for (long end = System.currentTimeMillis() + 10000; res.map == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                res.screen = started;
                // Every wallet screen opened during the wait gets the same pin, or the back press.
                enterPin(started, pin);
            }
        }
        // A call that never answered within the time fails here.
        assertNotNull("no answer", res.map);
        return res;
    }

    private Res call(Op op, String pin, Object... kv) throws Exception {
        return await(start(op, kv), pin);
    }

    private Res ok(Op op, Object... kv) throws Exception {
        Res res = call(op, PIN, kv);
        // The answer map is the failure message, so a refusal shows its returnCode and returnMsg.
        assertTrue(res.map.toString(), res.ok);
        return res;
    }

    /** Expects a refusal with this returnCode and (when given) returnMsg. */
    private static Res refused(String code, String msg, Res res) {
        assertFalse(res.map.toString(), res.ok);
        // returnCode is compared through String.valueOf, so a code of any type is matched by its
        // text.
        assertEquals(res.map.toString(), code, String.valueOf(res.get("returnCode")));
        if (msg != null) {
            assertEquals(msg, res.get("returnMsg"));
        }
        return res;
    }

    private static Object[] with(Object[] base, Object... more) {
        // The pairs in more come after base, so params lets them replace base's values for the
        // same key.
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    private void enterPin(Intent intent, String pin) {
        assertEquals(WalletEntryActivtiy.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the screen is built and set up here from
        // the intent.
        WalletEntryActivtiy screen = Robolectric.buildActivity(WalletEntryActivtiy.class, intent).setup().get();
        if (pin == null) {
            // The SDK answers a back press on the wallet screen with returnCode CANCEL.
            screen.onBackPressed();
            return;
        }
        Dialog keyboard = ShadowDialog.getLatestDialog();
        // The PIN keyboard is the latest dialog, and it must already be showing.
        assertTrue(keyboard.isShowing());
        View root = keyboard.getWindow().getDecorView();
        for (char digit : pin.toCharArray()) {
            findKey(root, String.valueOf(digit)).performClick();
        }
        // The confirm key has no label to search for, so it is found by its resource name in the
        // activity's package.
        root.findViewById(activity.getResources().getIdentifier("union_keyboard_btn_confirm", "id", activity.getPackageName())).performClick();
    }

    /**
     * Depth-first search for the first Button whose text equals label. It returns null if none
     * matches, and the caller's click then throws.
     */
    private static Button findKey(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findKey(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Object[] initParams() {
        // Context, merchant id and key: the three keys initWalletSDK checks.
        return new Object[]{"Context", activity, "merAppId", MER, "merAppKey", KEY};
    }

    private Res init() throws Exception {
        return ok(sdk::initWalletSDK, initParams());
    }

    private Object[] walletParams() {
        return new Object[]{"openID", openID, "name", "张三", "idNo", "11010119900307123X", "phone", "13800138000",
                "cardNo", "6222020200112233445", "payPassword", PIN};
    }

    /** init and login user u1; with a wallet also opens it */
    private void user(boolean wallet) throws Exception {
        init();
        // Logs in merchant user u1 and keeps the bank's openID for later calls.
        openID = (String) ok(sdk::loginWalletSDK, "merAppId", MER, "merUserId", "u1").get("openID");
        if (wallet) {
            personUnionID = (String) ok(sdk::BuildWalletSDK, walletParams()).get("personUnionID");
            // A new wallet's personUnionID has 32 characters.
            assertEquals(32, personUnionID.length());
        }
    }

    private Object[] pay(String amountKey, String amount) {
        // amountKey is tranAmt for recharge and withdrawal, and payAmt for spend.
        return new Object[]{"Activity", activity, "merAppId", MER, "merUserId", "u1", amountKey, amount,
                "openID", openID, "personUnionID", personUnionID};
    }

    private Object[] spend(String outTradeNo, String payAmt, String discountAmt, String payFee) {
        // payFee must equal payAmt minus discountAmt: 30 − 5 = 25 is accepted, 20 is refused.
        return with(pay("payAmt", payAmt), "outTradeNo", outTradeNo, "body", "药品", "detail", "维生素C", "attach", "a",
                "confirmOrder", "Y", "discountAmt", discountAmt, "payFee", payFee, "goodsTag", "health", "timeValid", "30");
    }

    private Object[] mine() {
        return new Object[]{"openID", openID, "personUnionID", personUnionID};
    }

    private String balance() throws Exception {
        // Balances come back as text with two decimals, such as "75.00".
        return (String) ok(sdk::queryAccountBalance, mine()).get("balance");
    }

    @Test
    public void initWalletSDK_passesPlatformBankInitAndDeveloperCheck() throws Exception {
        assertEquals("SUCCESS", init().get("returnCode"));
        // After init the bank SDK holds a PIN key of 256 characters.
        assertEquals(256, SHRBWalletSDK.getPinKey().length());
    }

    @Test
    public void initWalletSDK_refusesBadParametersAndUnknownMerchants() throws Exception {
        // With no Context the call is refused before any request.
        refused("PARAM_ERROR", "context参数有误", call(sdk::initWalletSDK, PIN, "merAppId", MER, "merAppKey", KEY));
        refused("PARAM_ERROR", null, call(sdk::initWalletSDK, PIN, with(initParams(), "merAppId", "m1")));
        refused("PARAM_ERROR", null, call(sdk::initWalletSDK, PIN, with(initParams(), "merAppKey", "short")));
        // The platform refuses an unknown merchant or a wrong key with code "01".
        refused("01", "商户不存在", call(sdk::initWalletSDK, PIN, with(initParams(), "merAppId", "mer999")));
        refused("01", "商户密钥错误", call(sdk::initWalletSDK, PIN, with(initParams(), "merAppKey", KEY + "x")));
        // the bank does not know the merchant's fund app; the merchant's secret is not the bank's
        platform.addMerchant("mer002", KEY, "b", "fund-000000000000000000002", SECRET);
        // The platform knows mer002, but the bank has no fund app with its id.
        refused("CHHR_ERROR", "合作方未注册", call(sdk::initWalletSDK, PIN, with(initParams(), "merAppId", "mer002")));
        platform.addMerchant("mer003", KEY, "c", FUND, "other");
        // mer003 uses the right fund app but a secret the bank does not hold.
        refused("CHHR_ERROR", "开发者验证失败", call(sdk::initWalletSDK, PIN, with(initParams(), "merAppId", "mer003")));
        // every failure cleared the in-progress flag
        init();
        platform.stop();
        // With the platform stopped, the call ends as a network error.
        refused("NET_ERROR", null, call(sdk::initWalletSDK, PIN, initParams()));
    }

    @Test
    public void initWalletSDK_secondCallWhileRunningGetsProcessError() throws Exception {
        // Started but not awaited, so this init is still running when the next call comes.
        Res first = start(sdk::initWalletSDK, initParams());
        refused("PROCESS_ERROR", null, call(sdk::initWalletSDK, PIN, initParams()));
        // The second call's refusal does not spoil the first, and the final init shows the flag
        // was cleared again.
        assertTrue(await(first, PIN).ok);
        init();
    }

    @Test
    public void loginWalletSDK_returnsSequenceAndBankUser() throws Exception {
        init();
        Res login = ok(sdk::loginWalletSDK, "merAppId", MER, "merUserId", "u1");
        // The sequence starts with the merchant user id and a dot.
        assertTrue(((String) login.get("sequence")).startsWith("u1."));
        assertEquals(32, ((String) login.get("openID")).length());
        // Before a wallet exists, personUnionID is an empty string, not missing.
        assertEquals("", login.get("personUnionID"));
        assertFalse(login.map.containsKey("loginToken"));
        // Without merUserId the login is refused as a parameter error.
        refused("PARAM_ERROR", null, call(sdk::loginWalletSDK, PIN, "merAppId", MER));
        refused("01", null, call(sdk::loginWalletSDK, PIN, "merAppId", "mer999", "merUserId", "u1"));
    }

    @Test
    public void rechargeSDK_completesOnWalletScreenAndRaisesBalance() throws Exception {
        user(true);
        // Recharge goes through the wallet screen, whose intent carries PAY_TYPE "Recharge"; the
        // answer includes the new balance.
        Res res = ok(sdk::RechargeSDK, pay("tranAmt", "100"));
        assertEquals("Recharge", res.screen.getStringExtra("PAY_TYPE"));
        assertEquals("100.00", res.get("balance"));
        assertEquals("100.00", balance());
    }

    @Test
    public void rechargeSDK_refusals() throws Exception {
        user(true);
        refused("PARAM_ERROR", "tranAmt参数有误", call(sdk::RechargeSDK, PIN, pay("tranAmt", "0")));
        // Amounts must be above zero and have at most two decimals.
        refused("PARAM_ERROR", "tranAmt参数有误", call(sdk::RechargeSDK, PIN, pay("tranAmt", "1.234")));
        refused("PARAM_ERROR", "personUnionID参数有误", call(sdk::RechargeSDK, PIN, with(pay("tranAmt", "5"), "personUnionID", "")));
        // u2 never logged in, so code "02".
        refused("02", "用户未登录", call(sdk::RechargeSDK, PIN, with(pay("tranAmt", "5"), "merUserId", "u2")));
        // on the wallet screen: wrong pay password, the user backing out, somebody else's ids
        refused("CHHR_ERROR", "用户验证未通过", call(sdk::RechargeSDK, "111111", pay("tranAmt", "5")));
        // A null pin backs out of the wallet screen and gives CANCEL.
        refused("CANCEL", null, call(sdk::RechargeSDK, null, pay("tranAmt", "5")));
        refused("CHHR_ERROR", "openID不匹配", call(sdk::RechargeSDK, PIN, with(pay("tranAmt", "5"), "openID", "x")));
        refused("CHHR_ERROR", "personUnionID不匹配", call(sdk::RechargeSDK, PIN, with(pay("tranAmt", "5"), "personUnionID", "x")));
        // None of the refused recharges changed the balance.
        assertEquals("0.00", balance());
    }

    @Test
    public void hrMap_bankCancelIsTheTextCancel() {
        Map<String, Object> hr = new HashMap<>();
        hr.put("returnCode", "999001");
        // generateHRMap turns the bank's returnCode "999001" into "CANCEL", the code a back-out
        // also gives.
        assertEquals("CANCEL", ResultMapUtil.generateHRMap(hr).get("returnCode"));
    }

    @Test
    public void spendSDK_paysFromBalanceAndRefusesOverspend() throws Exception {
        user(true);
        ok(sdk::RechargeSDK, pay("tranAmt", "100"));
        // The wallet screen shows the merchant name registered in setUp.
        Res paid = ok(sdk::SpendSDK, spend("ORD-1", "30", "5", "25"));
        assertEquals("健康商城", paid.screen.getStringExtra("mchName"));
        assertEquals("75.00", balance());
        // After 100 − 25 = 75 is left, 80 is over the balance.
        refused("CHHR_ERROR", "余额不足", call(sdk::SpendSDK, PIN, spend("ORD-2", "80", "0", "80")));
        refused("CHHR_ERROR", "支付金额必须等于订单金额减优惠金额", call(sdk::SpendSDK, PIN, spend("ORD-3", "30", "5", "20")));
        // ORD-1 was already paid, so reusing the order number gives code "03".
        refused("03", "订单号重复", call(sdk::SpendSDK, PIN, spend("ORD-1", "1", "0", "1")));
        // A non-numeric payAmt or an empty discountAmt is named in the message.
        refused("PARAM_ERROR", "参数有误：payAmt！", call(sdk::SpendSDK, PIN, spend("ORD-4", "abc", "0", "1")));
        refused("PARAM_ERROR", "参数有误：discountAmt！", call(sdk::SpendSDK, PIN, spend("ORD-4", "1", "", "1")));
        assertEquals("75.00", balance());
    }

    @Test
    public void extractSDK_withdrawsUpToBalance() throws Exception {
        user(true);
        ok(sdk::RechargeSDK, pay("tranAmt", "50"));
        // 50 − 20 leaves 30; the wallet screen's PAY_TYPE is "Extract".
        assertEquals("Extract", ok(sdk::ExtractSDK, pay("tranAmt", "20")).screen.getStringExtra("PAY_TYPE"));
        // 30.01 is one cent over the 30.00 left.
        refused("CHHR_ERROR", "余额不足", call(sdk::ExtractSDK, PIN, pay("tranAmt", "30.01")));
        refused("PARAM_ERROR", "openID参数有误", call(sdk::ExtractSDK, PIN, with(pay("tranAmt", "1"), "openID", null)));
        assertEquals("30.00", balance());
    }

    @Test
    public void buildWalletSDK_opensOnceAndRefusesBadIdentity() throws Exception {
        user(false);
        // The pay password is checked as six digits before any request.
        refused("PARAM_ERROR", "payPassword参数有误", call(sdk::BuildWalletSDK, PIN, with(walletParams(), "payPassword", "12ab56")));
        refused("CHHR_ERROR", "身份证号格式不正确", call(sdk::BuildWalletSDK, PIN, with(walletParams(), "idNo", "1101011990")));
        refused("CHHR_ERROR", "姓名格式不正确", call(sdk::BuildWalletSDK, PIN, with(walletParams(), "name", "Tom1")));
        refused("CHHR_ERROR", "手机号格式不正确", call(sdk::BuildWalletSDK, PIN, with(walletParams(), "phone", "12345")));
        refused("CHHR_ERROR", "银行卡号格式不正确", call(sdk::BuildWalletSDK, PIN, with(walletParams(), "cardNo", "1234")));
        // The balance query fails for a user without a wallet.
        refused("CHHR_ERROR", "用户未开通钱包", call(sdk::queryAccountBalance, PIN, "openID", openID, "personUnionID", "x"));
        personUnionID = (String) ok(sdk::BuildWalletSDK, walletParams()).get("personUnionID");
        // A second wallet for the same user is refused.
        refused("CHHR_ERROR", "用户已开通钱包", call(sdk::BuildWalletSDK, PIN, walletParams()));
        // a new login sees the wallet
        assertEquals(personUnionID, ok(sdk::loginWalletSDK, "merAppId", MER, "merUserId", "u1").get("personUnionID"));
    }

    @Test
    public void addCardSDK_bindsAnotherCard() throws Exception {
        user(true);
        Object[] card = with(mine(), "cardNo", "6217000010001234567", "phone", "13900139000");
        // The wallet's first card plus this one makes two.
        assertEquals("2", ok(sdk::AddCardSDK, card).get("cardCount"));
        refused("CHHR_ERROR", "银行卡已绑定", call(sdk::AddCardSDK, PIN, card));
        refused("CHHR_ERROR", "银行卡号格式不正确", call(sdk::AddCardSDK, PIN, with(card, "cardNo", "62170000")));
        refused("CHHR_ERROR", "手机号格式不正确", call(sdk::AddCardSDK, PIN, with(card, "phone", "139")));
        refused("PARAM_ERROR", "personUnionID参数有误", call(sdk::AddCardSDK, PIN, with(card, "personUnionID", null)));
        List<?> cards = (List<?>) ok(sdk::queryBindedCardList, mine()).get("cards");
        // Card numbers come back masked to the first and last four digits, in the order bound.
        assertEquals("[{cardNo=6222********3445, phone=13800138000}, {cardNo=6217********4567, phone=13900139000}]", cards.toString());
    }

    @Test
    public void queries_showWhatTheServersHoldForTheUser() throws Exception {
        user(true);
        ok(sdk::RechargeSDK, pay("tranAmt", "100"));
        ok(sdk::SpendSDK, spend("ORD-1", "30", "5", "25"));
        ok(sdk::ExtractSDK, pay("tranAmt", "20"));
        // 100 − 25 − 20 = 55; spend takes payFee, not payAmt.
        assertEquals("55.00", balance());
        List<?> orders = (List<?>) ok(sdk::queryOrderList, "merAppId", MER, "merUserId", "u1").get("orders");
        assertEquals(3, orders.size());
        for (Object order : orders) {
            assertEquals("SUCCESS", ((Map<?, ?>) order).get("status"));
        }
        // Orders come in the order made: recharge, spend, withdrawal, so the spend is at index 1.
        assertEquals("ORD-1", ((Map<?, ?>) orders.get(1)).get("orderId"));
        List<?> recharges = (List<?>) ok(sdk::queryTransactionList, with(mine(), "tranType", WDPwSDK.Query_Recharge)).get("transactions");
        assertEquals(1, recharges.size());
        assertEquals("100.00", ((Map<?, ?>) recharges.get(0)).get("tranAmt"));
        List<?> spends = (List<?>) ok(sdk::queryTransactionList, with(mine(), "tranType", WDPwSDK.Query_Spend)).get("transactions");
        // The spend transaction records the 25 actually paid.
        assertEquals("25.00", ((Map<?, ?>) spends.get(0)).get("tranAmt"));
        assertEquals(0, ((List<?>) ok(sdk::queryTransactionList, with(mine(), "tranType", WDPwSDK.Query_Refund)).get("transactions")).size());
        // tranType must be one of the WDPwSDK query constants; "9" is refused.
        refused("PARAM_ERROR", "tranType参数有误", call(sdk::queryTransactionList, PIN, with(mine(), "tranType", "9")));
        Res info = ok(sdk::queryuserinfo, "openID", openID);
        assertEquals("张三", info.get("name"));
        // The ID number is masked except its first four and last four characters.
        assertEquals("1101**********123X", info.get("idNo"));
        Res account = ok(sdk::queryAccountMsg, mine());
        assertEquals("55.00", account.get("balance"));
        assertEquals("1", account.get("cardCount"));
        assertEquals(1, ((List<?>) ok(sdk::queryBindedCardList, mine()).get("cards")).size());
        // An unknown merchant is refused here too, with code "01".
        refused("01", null, call(sdk::queryOrderList, PIN, "merAppId", "mer999", "merUserId", "u1"));
    }
}
