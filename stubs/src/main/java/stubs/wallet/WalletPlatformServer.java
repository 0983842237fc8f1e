// Stand-in for the wallet platform server that WDPwSDK's PaymentServer calls (WDGlobalSetting.serverUrl):
// merchants, their logged-in users and orders in memory. Shares each merchant's secret with the bank
// (BankServer) to sign the init random, the login sequence and spend orders; the bank's notify marks
// orders done.
package stubs.wallet;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WalletPlatformServer extends StubServer {

    private final Map<String, String[]> merchants = new HashMap<>();
    private final Set<String> users = new HashSet<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private int orderSeq;

    public WalletPlatformServer() throws IOException {
        super();
    }

    /** Registers a merchant and the bank fund app (id and shared secret) it pays through. */
    public synchronized void addMerchant(String merAppId, String merAppKey, String merName, String fundAppId, String secret) {
        merchants.put(merAppId, new String[]{merAppKey, merName, fundAppId, secret});
    }

    @Override
    Object handle(String path, Map<String, String> p) {
        String merAppId = p.get("merAppId");
        String[] merchant = merchants.get(merAppId);
        if ("notify".equals(path)) {
            Map<String, Object> order = orders.get(p.get("outTradeNo"));
            if (order == null || !hmac(merchants.get(order.get("merAppId"))[3], (String) order.get("orderId")).equals(p.get("sign"))) {
                return reply("returnCode", "01", "returnMsg", "通知验签失败");
            }
            order.put("status", "SUCCESS");
            return reply("returnCode", "00");
        }
        if (merchant == null) {
            return reply("returnCode", "01", "returnMsg", "商户不存在");
        }
        String user = merAppId + "/" + p.get("merUserId");
        switch (path) {
            case "init":
                if (!merchant[0].equals(p.get("merAppKey"))) {
                    return reply("returnCode", "01", "returnMsg", "商户密钥错误");
                }
                String random = newId().substring(0, 16);
                return reply("returnCode", "00", "fundAppId", merchant[2], "random", random, "sign", hmac(merchant[3], random));
            case "login":
                users.add(user);
                return reply("returnCode", "00", "sequcence", p.get("merUserId") + "." + hmac(merchant[3], p.get("merUserId")));
        }
        if (!users.contains(user)) {
            return reply("returnCode", "02", "returnMsg", "用户未登录");
        }
        switch (path) {
            case "deposits":
            case "enchashment":
                Map<String, Object> order = order(merAppId, p.get("merUserId"), "T" + (++orderSeq) + newId().substring(0, 8),
                        "deposits".equals(path) ? "2" : "3", p.get("tranAmt"));
                return reply("returnCode", "00", "orderId", order.get("orderId"), "tranAmt", order.get("amount"));
            case "pay":
                String outTradeNo = p.get("outTradeNo");
                if (orders.containsKey(outTradeNo)) {
                    return reply("returnCode", "03", "returnMsg", "订单号重复");
                }
                order(merAppId, p.get("merUserId"), outTradeNo, "4", p.get("payFee"));
                String payRandom = newId().substring(0, 16);
                return reply("returnCode", "00", "outTradeNo", outTradeNo, "discountAmt", p.get("discountAmt"),
                        "payFee", p.get("payFee"), "totalFee", p.get("payAmt"), "random", payRandom,
                        "sign", hmac(merchant[3], outTradeNo + p.get("payFee") + payRandom), "merName", merchant[1], "merId", merAppId);
            case "orderList":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> o : orders.values()) {
                    if (merAppId.equals(o.get("merAppId")) && p.get("merUserId").equals(o.get("merUserId"))) {
                        list.add(o);
                    }
                }
                return reply("returnCode", "00", "orders", list);
            default:
                return null;
        }
    }

    private Map<String, Object> order(String merAppId, String merUserId, String orderId, String type, String amount) {
        Map<String, Object> order = reply("orderId", orderId, "merAppId", merAppId, "merUserId", merUserId,
                "tranType", type, "amount", new BigDecimal(amount).setScale(2).toPlainString(), "status", "WAIT");
        orders.put(orderId, order);
        return order;
    }
}
