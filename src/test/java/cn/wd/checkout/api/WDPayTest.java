/*
 * Drives WDPay.reqPayAsync and WDPay.wDVertify as a host activity would, with
 * HttpHelper.serverRoot pointed at a PayServer that accepts APP and SECRET. PayTask, WXAPIFactory
 * and PayActivity are set up through answerNextPay and installWeChat. Callbacks land in a queue.
 * next waits until a result is there and PayManager has cleared its paying flag, and it pumps the
 * main looper meanwhile so posted work runs. serverAnswers switches the SDK to a server that
 * answers every request with one fixed body, for testing malformed replies. Refusals made before
 * any request are read straight from the queue, while anything that reaches a server is read with
 * next.
 */
package cn.wd.checkout.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import cn.wd.checkout.api.WDReqParams.WDChannelTypes;
import cn.wd.checkout.processor.HttpHelper;
import cn.wd.checkout.processor.PayManager;
import cn.wd.checkout.processor.VertifyRequestBuilder;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpExchange;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.StandInServer;
import stubs.checkout.PayServer;

/** WDPay as BaseWebviewFragment calls it, against the stand-in pay server and payment apps. */
@RunWith(RobolectricTestRunner.class)
public class WDPayTest {

    /**
     * The app id and secret the PayServer accepts; a request signed with any other secret is
     * refused as 签名错误.
     */
    private static final String APP = "app1001";
    private static final String SECRET = "s3cret-key";

    private PayServer server;
    private StandInServer bad;
    /**
     * volatile because the server's request handling reads it while the test thread sets it.
     */
    private volatile String badAnswer;
    private Activity host;
    /**
     * A thread-safe queue: the callback may run off the test thread, while next and poll read from
     * the test thread.
     */
    private final LinkedBlockingQueue<WDPayResult> results = new LinkedBlockingQueue<>();
    /**
     * The cast holds because every callback in these tests carries a WDPayResult.
     */
    private final WDCallBack callback = r -> results.add((WDPayResult) r);

    @Before
    public void setUp() throws Exception {
        server = new PayServer(APP, SECRET);
        // Each test gets its own PayServer; only CheckOut.setNetworkWay sends requests elsewhere.
        HttpHelper.serverRoot = server.root();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // WeChat starts out as not installed (version 0) in every test.
        WXAPIFactory.installWeChat(0);
        // Clears any paying flag left from before; otherwise the first request would be dropped as
        // a second payment.
        PayManager.getInstance().setPaying(host, false);
    }

    @After
    public void tearDown() {
        server.stop();
        if (bad != null) {
            bad.stop();
        }
        // setNetworkWay is a static call, so the way set by serverAnswers or the network refusal
        // test is reset here before the next test.
        CheckOut.setNetworkWay("");
    }

    private void pay(WDChannelTypes channel, String billNo) {
        // The fee is in hundredths: 1990 reaches Alipay as total_amount=19.90.
        WDPay.reqPayAsync(host, APP, SECRET, channel, "sub01", "体检套餐", "年度体检", 1990L, billNo,
                "desc", null, callback);
    }

    /** points the SDK at a server that answers every request 200 with this body */
    private void serverAnswers(String body) throws IOException {
        badAnswer = body;
        // The server is created once per test and then reused; later calls only change the answer.
        if (bad == null) {
            bad = new StandInServer() {
                @Override
                protected void serve(HttpExchange ex) throws IOException {
                    reply(ex, 200, badAnswer);
                }
            };
        }
        CheckOut.setNetworkWay(bad.root());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 30 seconds and fails on timeout; idling the main looper on each turn lets
        // handlers posted by the SDK run while the test thread waits.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** the next callback result, once the payment has also cleared the paying flag */
    private WDPayResult next() throws InterruptedException {
        // Also waiting for the paying flag keeps the following pay from being dropped as a request
        // made while paying.
        waitFor(() -> !results.isEmpty() && !PayManager.getInstance().isPaying());
        return results.poll();
    }

    private Intent nextStarted(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // peek keeps the intent in place while waiting; getNextStartedActivity then takes it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * r.toString() as the message shows the whole result when an assertion fails.
     */
    private static void assertResult(WDPayResult r, String result, String errMsg) {
        assertEquals(r.toString(), result, r.getResult());
        assertEquals(r.toString(), errMsg, r.getErrMsg());
    }

    @Test
    public void alipay_resultStatusOfPayTaskReachesCallback() throws Exception {
        pay(WDChannelTypes.alipay, "ALI000000");
        // No answerNextPay has been set yet, so PayTask reports a cancel.
        assertResult(next(), "CANCEL", "CANCEL");
        assertEquals("1990", server.order("ALI000000").get("total_fee"));
        assertTrue(PayTask.lastOrder(), PayTask.lastOrder().contains("out_trade_no=ALI000000&subject=体检套餐"));
        assertTrue(PayTask.lastOrder().contains("total_amount=19.90"));

        // Each row holds the resultStatus PayTask returns, the expected result, errMsg and detail;
        // an unknown status such as 7777 is carried into the detail text.
        String[][] cases = {{"9000", "SUCCESS", "SUCCESS", "SUCCESS"},
                {"8000", "FAIL", "RESULT_PAYING_UNCONFIRMED", "订单正在处理中，无法获取成功确认信息"},
                {"4000", "FAIL", "FAIL_ERR_FROM_CHANNEL", "订单支付失败"},
                {"6002", "FAIL", "FAIL_ERR_FROM_CHANNEL", "网络连接出错"},
                {"7777", "FAIL", "FAIL_ERR_FROM_CHANNEL", "未知错误 /7777"}};
        for (int i = 0; i < cases.length; i++) {
            PayTask.answerNextPay(cases[i][0]);
            // A fresh bill number for each case keeps the orders apart on the server.
            pay(WDChannelTypes.alipay, "ALI00000" + i + "X");
            WDPayResult r = next();
            assertResult(r, cases[i][1], cases[i][2]);
            assertEquals(cases[i][3], r.getDetailInfo());
        }
    }

    @Test
    public void wechat_missingOrOldIsRefused_installedGetsServerPrepayFields() throws Exception {
        // Version 0 means not installed, and it is refused the same way as a version that is too
        // old.
        pay(WDChannelTypes.wepay, "WX0000001");
        assertResult(next(), "FAIL", "WEIXIN_VERSION_ERROR");

        WXAPIFactory.installWeChat(0x21020001); // installed, but too old to pay
        pay(WDChannelTypes.wepay, "WX0000002");
        assertResult(next(), "FAIL", "WEIXIN_VERSION_ERROR");

        WXAPIFactory.installWeChat(0x22000001);
        pay(WDChannelTypes.wepay, "WX0000003");
        // No result is posted for WeChat, so the wait is on the paying flag alone.
        waitFor(() -> !PayManager.getInstance().isPaying());
        List<PayReq> sent = WXAPIFactory.sent();
        assertEquals(1, sent.size());
        PayReq req = sent.get(0);
        // The request carries PayManager's wx app id, the sub-merchant number as partner id, and a
        // prepay id ending in the bill number.
        assertEquals(PayManager.getInstance().wxAppId, req.appId);
        assertTrue(req.appId.startsWith("wx"));
        assertEquals("sub01", req.partnerId);
        assertTrue(req.prepayId.endsWith("WX0000003"));
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(results.isEmpty()); // WeChat reports the outcome to the app, not here
    }

    @Test
    public void unionPay_activityStartsUnionPayAndReportsItsPayResult() throws Exception {
        // Row 0 sets no answer and expects a cancel; the other rows set the result PayActivity
        // returns.
        String[][] cases = {{null, "CANCEL", "CANCEL"}, {"success", "SUCCESS", "SUCCESS"}, {"fail", "FAIL", "FAIL"}};
        for (int i = 0; i < cases.length; i++) {
            if (cases[i][0] != null) {
                PayActivity.answerNextPay(cases[i][0]);
            }
            pay(WDChannelTypes.uppaydirect_appand, "UP0000000" + i);
            Intent open = nextStarted(host);
            assertEquals(WDUnionPaymentActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("2", open.getStringExtra("payMode"));
            ActivityController<WDUnionPaymentActivity> union =
                    Robolectric.buildActivity(WDUnionPaymentActivity.class, open).setup();
            // During setup WDUnionPaymentActivity starts UnionPay for a result; that request is
            // taken here.
            ShadowActivity.IntentForResult up = shadowOf(union.get()).getNextStartedActivityForResult();
            assertEquals(open.getStringExtra("tn"), up.intent.getStringExtra("tn"));
            assertEquals("01", up.intent.getStringExtra("mode")); // payMode 2 = test environment

            // Creating PayActivity with that intent lets it set its result, which receiveResult
            // then hands back to WDUnionPaymentActivity.
            Activity unionPay = Robolectric.buildActivity(PayActivity.class, up.intent).create().get();
            shadowOf(union.get()).receiveResult(up.intent, shadowOf(unionPay).getResultCode(),
                    shadowOf(unionPay).getResultIntent());
            assertResult(next(), cases[i][1], cases[i][2]);
            assertTrue(union.get().isFinishing());
            // Clearing keeps nextStarted in the next loop pass from returning this pass's intent.
            shadowOf(host).clearNextStartedActivities(); // the started UnionPay screen
        }
    }

    @Test
    public void unionPay_missingTnOrResultIntentFails() throws Exception {
        pay(WDChannelTypes.uppaydirect_appand, "UP00000009");
        Intent open = nextStarted(host);
        // Without tn, WDUnionPaymentActivity fails during setup with FAIL_EXCEPTION and finishes
        // itself.
        open.removeExtra("tn");
        WDUnionPaymentActivity union = Robolectric.buildActivity(WDUnionPaymentActivity.class, open).setup().get();
        WDPayResult r = next();
        assertResult(r, "FAIL", "FAIL_EXCEPTION");
        assertEquals("银联支付参数为空！", r.getDetailInfo());
        assertTrue(union.isFinishing());

        pay(WDChannelTypes.uppaydirect_appand, "UP00000010");
        union = Robolectric.buildActivity(WDUnionPaymentActivity.class, nextStarted(host)).setup().get();
        shadowOf(union).receiveResult(shadowOf(union).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null); // UnionPay closed without a result
        // A canceled result with no intent counts as a channel error, not a user cancel.
        assertResult(next(), "FAIL", "FAIL_ERR_FROM_CHANNEL");
        assertTrue(union.isFinishing());
    }

    @Test
    public void refusals_beforeTheRequest() throws Exception {
        // A null app id and the unsupported alipay_appand way are refused during the call, so poll
        // needs no wait; an empty app id gets past that check and fails later, so that case uses
        // next.
        WDPay.reqPayAsync(host, null, SECRET, WDChannelTypes.alipay, "sub01", "t", "d", 1L, "ALI000001", "", null, callback);
        assertResult(results.poll(), "FAIL", "FAIL_INVALID_PARAMS");
        WDPay.reqPayAsync(host, APP, SECRET, WDChannelTypes.alipay_appand, "sub01", "t", "d", 1L, "ALI000001", "", null, callback);
        assertResult(results.poll(), "FAIL", "UNKNOWN_WAY");
        WDPay.reqPayAsync(host, "", SECRET, WDChannelTypes.alipay, "sub01", "t", "d", 1L, "ALI000001", "", null, callback);
        assertResult(next(), "FAIL", "FAIL_EXCEPTION");

        // Each row holds the title, bill number, fee, description and the text the detail must
        // contain: a 17-character title, a bill number shorter than 8, a negative fee and an empty
        // description.
        Object[][] invalid = {{"一二三四五六七八九十一二三四五六七", "ALI000002", 1L, "d", "订单标题长度不合法"},
                {"t", "A-1", 1L, "d", "订单号必须是长度8~32位"},
                {"t", "ALI000003", -1L, "d", "billTotalFee -1 格式不正确"},
                {"t", "ALI000004", 1L, "", "商品描述不可为空"}};
        for (Object[] c : invalid) {
            WDPay.reqPayAsync(host, APP, SECRET, WDChannelTypes.alipay, "sub01", (String) c[0], (String) c[3],
                    (Long) c[2], (String) c[1], "", null, callback);
            WDPayResult r = next();
            assertResult(r, "FAIL", "FAIL_INVALID_PARAMS");
            assertTrue(r.getDetailInfo(), r.getDetailInfo().contains((String) c[4]));
            // No order reaches the server for any invalid request.
            assertNull(server.order((String) c[1]));
        }
    }

    @Test
    public void refusals_fromServerAndNetwork() throws Exception {
        // The server checks the signature made with the secret, so other-secret is refused as
        // FAIL_ERR_FROM_SERVER and no order is stored.
        WDPay.reqPayAsync(host, APP, "other-secret", WDChannelTypes.alipay, "sub01", "t", "d", 1L, "ALI000005", "", null, callback);
        WDPayResult r = next();
        assertResult(r, "FAIL", "FAIL_ERR_FROM_SERVER");
        assertEquals("签名错误", r.getDetailInfo());
        assertNull(server.order("ALI000005"));

        // A PayServer stopped right away leaves a root where nothing listens, so the request fails
        // as a network issue.
        PayServer gone = new PayServer(APP, SECRET);
        gone.stop();
        CheckOut.setNetworkWay(gone.root());
        pay(WDChannelTypes.alipay, "ALI000006");
        assertResult(next(), "FAIL", "FAIL_NETWORK_ISSUE");
    }

    @Test
    public void badServerAnswers_failAndEndThePayment() throws Exception {
        // Each row holds the channel, the body the server returns and the expected errMsg; a
        // success code with no data fails as a network issue for alipay and wepay but as invalid
        // params for uppaydirect_appand.
        String[][] cases = {{"alipay", "not json", "FAIL_NETWORK_ISSUE"}, {"alipay", "", "FAIL_NETWORK_ISSUE"},
                {"alipay", "{\"retcode\":0}", "FAIL_NETWORK_ISSUE"},
                {"wepay", "{\"retcode\":\"000000\"}", "FAIL_NETWORK_ISSUE"}, // success without a body
                {"uppaydirect_appand", "{\"retcode\":\"000000\"}", "FAIL_INVALID_PARAMS"}};
        for (String[] c : cases) {
            serverAnswers(c[1]);
            // The same bill number serves every case, which works because next lets each payment
            // finish before the next pay starts.
            pay(WDChannelTypes.valueOf(c[0]), "BAD00000");
            WDPayResult r = next();
            assertEquals(r.toString(), c[2], r.getErrMsg());
        }
    }

    @Test
    public void secondRequestWhilePaying_isDropped() throws Exception {
        pay(WDChannelTypes.alipay, "ALI000007");
        // This request is issued while the first is still paying, so it is dropped with no
        // callback and no order.
        pay(WDChannelTypes.alipay, "ALI000008");
        assertResult(next(), "CANCEL", "CANCEL");
        // Gives any late second callback time to arrive before the test asserts there is none.
        Thread.sleep(200);
        assertTrue(results.isEmpty());
        assertNull(server.order("ALI000008"));
    }

    /**
     * Valid Alipay verification data; each refusal case changes one field of it.
     */
    private WDVertifyData vertifyData() {
        WDVertifyData d = new WDVertifyData();
        d.setVertifyChannel(WDVertifyData.WDVertifyChannel.alipay_vertify);
        d.setAppid(APP);
        d.setSubmerno("sub01");
        d.setStrAppsecret(SECRET);
        d.setTransationId("T20240001");
        return d;
    }

    @Test
    public void vertify_opensAlipay_returnLinkReportsResult() throws Exception {
        // Registers a handler for the alipays scheme so the SDK finds Alipay installed; without it
        // wDVertify fails with ALIPAY_VERSION_ERROR, as vertify_refusals shows.
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.alipay.mobile.quinox.SchemeLauncherActivity";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), alipay);

        WDPay.wDVertify(host, vertifyData(), callback);
        Uri open = nextStarted(host).getData();
        assertEquals("alipays", open.getScheme());
        // The alipays link carries the certification page in its url parameter, and that page's
        // biz_no ties the return links to this request.
        String bizNo = Uri.parse(open.getQueryParameter("url")).getQueryParameter("biz_no");

        // Return links for a success, a failure with a reason, and a success whose sign is
        // replaced, which must fail verification as RESULT_UNKNOWN.
        String[] links = {server.alipayReturn(bizNo, true, null), server.alipayReturn(bizNo, false, "证件不符"),
                server.alipayReturn(bizNo, true, null).replaceAll("sign=\\w+", "sign=forged")};
        String[][] expected = {{"SUCCESS", "SUCCESS", null}, {"FAIL", "FAIL", "证件不符"}, {"FAIL", "RESULT_UNKNOWN", "验签失败"}};
        for (int i = 0; i < links.length; i++) {
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]));
            // The return link must resolve to WDVertifyActivity through the manifest for the
            // screen to be reached at all.
            assertEquals(WDVertifyActivity.class.getName(),
                    host.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            WDVertifyActivity screen = Robolectric.buildActivity(WDVertifyActivity.class, back).setup().get();
            WDPayResult r = next();
            assertResult(r, expected[i][0], expected[i][1]);
            assertEquals(expected[i][2], r.getDetailInfo());
            assertTrue(screen.isFinishing());
        }

        // The result query now gets a reply that is not JSON; after the first pass the server is
        // stopped, so the second pass gets no reply, and both end as RESULT_UNKNOWN.
        serverAnswers("not json");
        for (int i = 0; i < 2; i++) { // a reply that is not JSON, then no reply at all
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(links[0]));
            WDVertifyActivity screen = Robolectric.buildActivity(WDVertifyActivity.class, back).setup().get();
            WDPayResult r = next();
            assertResult(r, "FAIL", "RESULT_UNKNOWN");
            assertEquals("状态不明确，请发起结果查询！", r.getDetailInfo());
            assertTrue(screen.isFinishing());
            bad.stop();
        }
    }

    @Test
    public void vertify_requestCarriesTheMerchantsReturnLinks() {
        WDVertifyData d = vertifyData();
        Map<?, ?> links = (Map<?, ?>) new VertifyRequestBuilder().buildRequestParams(d).get("conditional_data");
        // Without merchant links, the default merfont_url has no explicit port (getPort is -1);
        // links that are set are passed through as given.
        assertEquals(-1, Uri.parse(links.get("merfont_url").toString()).getPort());
        d.setMerfontUrl("shop://certified");
        d.setMerfailfontUrl("shop://failed");
        links = (Map<?, ?>) new VertifyRequestBuilder().buildRequestParams(d).get("conditional_data");
        assertEquals("shop://certified", links.get("merfont_url"));
        assertEquals("shop://failed", links.get("merfailfont_url"));
    }

    @Test
    public void vertify_refusals() throws Exception {
        WDVertifyData d = vertifyData();
        d.setTransationId("");
        WDPay.wDVertify(host, d, callback);
        // An empty transaction id and a null app id are caught before any request, so poll needs
        // no wait.
        assertResult(results.poll(), "FAIL", "FAIL_INVALID_PARAMS");
        d.setAppid(null);
        WDPay.wDVertify(host, d, callback);
        assertEquals("商户号参数异常", results.poll().getDetailInfo());

        d = vertifyData();
        // uppay_vertify first demands the user's details, and once they are all given it is
        // refused as UNKNOWN_WAY.
        d.setVertifyChannel(WDVertifyData.WDVertifyChannel.uppay_vertify);
        WDPay.wDVertify(host, d, callback);
        assertEquals("用户名参数异常", results.poll().getDetailInfo());
        d.setUserName("张三");
        d.setUserIdType("IDCARD");
        d.setUserId("110101199001011234");
        d.setUserPhoneno("13800000000");
        d.setUserCardno("6222020000000000");
        WDPay.wDVertify(host, d, callback);
        assertResult(results.poll(), "FAIL", "UNKNOWN_WAY");

        d = vertifyData();
        d.setStrAppsecret("other-secret");
        WDPay.wDVertify(host, d, callback);
        WDPayResult r = next();
        assertResult(r, "FAIL", "FAIL_ERR_FROM_SERVER");
        assertEquals("签名错误", r.getDetailInfo());

        // No handler for the alipays scheme is registered in this test, so the SDK reports Alipay
        // missing and starts no activity.
        WDPay.wDVertify(host, vertifyData(), callback); // Alipay is not installed
        assertResult(next(), "FAIL", "ALIPAY_VERSION_ERROR");
        assertNull(shadowOf(host).getNextStartedActivity());

        // Both malformed replies end the verification as a network issue.
        for (String answer : new String[]{"not json", "{\"retcode\":\"000000\"}"}) { // the second lacks retdata
            serverAnswers(answer);
            WDPay.wDVertify(host, vertifyData(), callback);
            assertResult(next(), "FAIL", "FAIL_NETWORK_ISSUE");
        }
    }
}
