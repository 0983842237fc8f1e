// Stand-in for the checkout pay platform server that cn.wd.checkout's HttpHelper names: a local
// HTTP server on 127.0.0.1 (port 0, stubs.StandInServer) for one merchant (appid, secret).
//   POST /pay/<channel> (form): checks the merchant and the sign, keeps the order, and answers the
//     channel's launch data built from it (Alipay order string, WeChat prepay fields, UnionPay tn).
//   POST /vertify (JSON): checks merchant and sign, opens an Alipay certification (biz_no and its
//     verify URL) that returns to the merchant's merfont_url.
//   POST /vertify (form biz_content&sign): checks the return link Alipay signed (alipayReturn).
package stubs.checkout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubs.StandInServer;

public class PayServer extends StandInServer {

    private final String appId;
    private final String secret;
    private final String alipayKey = UUID.randomUUID().toString();
    private final AtomicLong serial = new AtomicLong(1);
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> certifications = new ConcurrentHashMap<String, String>();
    private final Gson gson = new Gson();

    public PayServer(String appId, String secret) throws IOException {
        super("/pay/", "/vertify");
        this.appId = appId;
        this.secret = secret;
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        reply(ex, 200, path.startsWith("/pay/") ? pay(path.substring(5), decodeForm(body))
                : body.startsWith("{") ? certify(JsonParser.parseString(body).getAsJsonObject()) : checkReturn(decodeForm(body)));
    }

    /** the order received under this bill number, as posted */
    public Map<String, String> order(String billNo) {
        return orders.get(billNo);
    }

    /** plays Alipay at the end of a certification: the signed link back to the merchant's merfont_url */
    public String alipayReturn(String bizNo, boolean passed, String failedReason) throws IOException {
        Map<String, String> biz = new LinkedHashMap<String, String>();
        biz.put("biz_no", bizNo);
        biz.put("passed", String.valueOf(passed));
        biz.put("failed_reason", failedReason);
        String content = gson.toJson(biz);
        return certifications.get(bizNo) + "?biz_content=" + URLEncoder.encode(content, "UTF-8")
                + "&sign=" + md5(content + alipayKey);
    }

    private String pay(String channel, Map<String, String> o) {
        String billNo = o.get("bill_no");
        if (!appId.equals(o.get("appid"))) {
            return fail("100001", "商户不存在");
        }
        if (!md5(appId + billNo + o.get("timestamp") + secret).equals(o.get("sign"))) {
            return fail("100002", "签名错误");
        }
        long fee;
        try {
            fee = Long.parseLong(o.get("total_fee"));
        } catch (NumberFormatException e) {
            return fail("100003", "金额不正确");
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        long n = serial.getAndIncrement();
        if ("alipay".equals(channel)) {
            body.put("alipayOrder", "app_id=" + appId + "&out_trade_no=" + billNo + "&subject=" + o.get("title")
                    + "&body=" + o.get("goods_desc") + "&total_amount=" + String.format("%d.%02d", fee / 100, fee % 100)
                    + "&seller_id=" + o.get("submerno"));
        } else if ("wepay".equals(channel)) {
            Map<String, String> w = new LinkedHashMap<String, String>();
            w.put("appid", "wx" + md5(appId).substring(0, 16));
            w.put("partnerId", o.get("submerno"));
            w.put("prepayId", "wx" + n + billNo);
            w.put("packageValue", "Sign=WXPay");
            w.put("nonceStr", md5(billNo + n).substring(0, 16));
            w.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            w.put("sign", md5(w.toString() + secret));
            body.put("wechatPay", w);
        } else if ("uppaydirect_appand".equals(channel)) {
            body.put("tn", String.format("%d%06d", System.currentTimeMillis(), n));
            body.put("payMode", "2"); // test environment
        } else {
            return fail("100004", "不支持的支付渠道");
        }
        orders.put(billNo, o);
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("retcode", "000000");
        ret.put("retmsg", "OK");
        ret.put("body", body);
        return gson.toJson(ret);
    }

    private String certify(JsonObject r) {
        String transactionId = r.get("transaction_id").getAsString();
        if (!appId.equals(r.get("appid").getAsString())) {
            return fail("100001", "商户不存在");
        }
        if (!md5(appId + transactionId + r.get("timestamp").getAsString() + secret).equals(r.get("sign").getAsString())) {
            return fail("100002", "签名错误");
        }
        if (!"alipay_vertify".equals(r.get("channel").getAsString())) {
            return fail("100004", "不支持的认证渠道");
        }
        String bizNo = "ZM" + System.currentTimeMillis() + serial.getAndIncrement();
        certifications.put(bizNo, r.getAsJsonObject("conditional_data").get("merfont_url").getAsString());
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("appid", appId);
        data.put("transaction_id", transactionId);
        data.put("biz_no", bizNo);
        data.put("alipayvertify_url", root() + "/alipay/certify?biz_no=" + bizNo);
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("retcode", "000000");
        ret.put("retdata", data);
        return gson.toJson(ret);
    }

    private String checkReturn(Map<String, String> q) {
        String content = q.get("biz_content");
        boolean ok = content != null && md5(content + alipayKey).equals(q.get("sign"))
                && certifications.containsKey(JsonParser.parseString(content).getAsJsonObject().get("biz_no").getAsString());
        Map<String, String> ret = new LinkedHashMap<String, String>();
        ret.put("code", ok ? "10000" : "40004");
        ret.put("msg", ok ? "Success" : "验签失败");
        return gson.toJson(ret);
    }

    private String fail(String code, String msg) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        ret.put("retcode", code);
        ret.put("retmsg", msg);
        return gson.toJson(ret);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
