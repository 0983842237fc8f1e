// Stand-in for the Huarui bank server behind the bank SDK com.torvenor.walletsdk.SHRBWalletSDK
// (SHRBWalletSDK.serverUrl): fund apps (id, secret shared with the platform, notify address), users,
// wallets, cards, balances and transactions in memory. Pay passwords arrive RSA-encrypted with the
// bank's PIN key (handed out at init) and are compared after decryption; completed operations are
// reported to the fund app's notify address.
package stubs.wallet;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class BankServer extends StubServer {

    private static class User {
        final String openID = newId();
        String personUnionID;
        String name;
        String idNo;
        String phone;
        String pin;
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        final Set<String> cardNos = new HashSet<>();
        final List<Map<String, Object>> cards = new ArrayList<>();
        final List<Map<String, Object>> transactions = new ArrayList<>();
    }

    private final KeyPair pinKeys;
    private final Map<String, String[]> fundApps = new HashMap<>();
    private final Map<String, String> appTokens = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> logins = new HashMap<>();

    public BankServer() throws Exception {
        super();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        pinKeys = generator.generateKeyPair();
    }

    /** Registers a fund app: its secret (shared with the platform) and where completed orders are notified. */
    public synchronized void addFundApp(String fundAppId, String secret, String notifyUrl) {
        fundApps.put(fundAppId, new String[]{secret, notifyUrl});
    }

    @Override
    Object handle(String path, Map<String, String> p) throws Exception {
        String[] app = fundApps.get(p.get("fundAppId"));
        if ("init".equals(path)) {
            return app == null ? fail("HR0001", "合作方未注册")
                    : ok("pinKey", ((RSAPublicKey) pinKeys.getPublic()).getModulus().toString(16).toUpperCase());
        } else if ("approveDev".equals(path)) {
            if (app == null || !hmac(app[0], p.get("random")).equals(p.get("sign"))) {
                return fail("HR0002", "开发者验证失败");
            }
            String token = newId();
            appTokens.put(token, p.get("fundAppId"));
            return ok("appAccessToken", token);
        }
        String fundAppId = appTokens.get(p.get("appAccessToken"));
        if (fundAppId == null) {
            return fail("HR0003", "开发者未验证");
        }
        app = fundApps.get(fundAppId);
        if ("userLogin".equals(path)) {
            String sequence = p.get("sequcence");
            int dot = sequence.lastIndexOf('.');
            String merUserId = sequence.substring(0, Math.max(dot, 0));
            if (dot < 0 || !hmac(app[0], merUserId).equals(sequence.substring(dot + 1))) {
                return fail("HR0004", "登录序列号无效");
            }
            User user = users.get(fundAppId + "/" + merUserId);
            if (user == null) {
                user = new User();
                users.put(fundAppId + "/" + merUserId, user);
            }
            String token = newId();
            logins.put(token, user);
            return ok("openID", user.openID, "personUnionID", user.personUnionID == null ? "" : user.personUnionID, "loginToken", token);
        }
        User user = logins.get(p.get("loginToken"));
        if (user == null || !user.openID.equals(p.get("openID"))) {
            return fail("HR0005", "用户未登录");
        }
        String type = p.get("type");
        if ("openWallet".equals(path)) {
            if (user.personUnionID != null) {
                return fail("sdk010001", "用户已开通钱包");
            }
            user.personUnionID = newId();
            user.name = p.get("name");
            user.idNo = p.get("idNo");
            user.phone = p.get("phone");
            user.pin = pinBlock(p.get("payPassword"));
            addCard(user, p);
            return ok("personUnionID", user.personUnionID);
        } else if ("query".equals(path) && "userInfo".equals(type)) {
            return ok("openID", user.openID, "personUnionID", user.personUnionID == null ? "" : user.personUnionID,
                    "name", user.name, "phone", user.phone, "idNo", user.idNo == null ? null : user.idNo.substring(0, 4) + "**********" + user.idNo.substring(14));
        }
        if (user.personUnionID == null || !user.personUnionID.equals(p.get("personUnionID"))) {
            return fail("sdk010002", "用户未开通钱包");
        }
        switch (path) {
            case "bindCard":
                if (user.cardNos.contains(p.get("cardNo"))) {
                    return fail("HR0006", "银行卡已绑定");
                }
                addCard(user, p);
                return ok("cardCount", String.valueOf(user.cards.size()));
            case "query":
                if ("balance".equals(type)) {
                    return ok("balance", user.balance.toPlainString());
                } else if ("cards".equals(type)) {
                    return ok("cards", user.cards);
                } else if ("transactions".equals(type)) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Map<String, Object> t : user.transactions) {
                        if (t.get("tranType").equals(p.get("tranType"))) {
                            list.add(t);
                        }
                    }
                    return ok("transactions", list);
                } else if ("account".equals(type)) {
                    return ok("personUnionID", user.personUnionID, "name", user.name, "balance", user.balance.toPlainString(),
                            "cardCount", String.valueOf(user.cards.size()), "status", "NORMAL");
                }
                return null;
            case "recharge":
            case "withdraw":
            case "pay":
                if (!pinBlock(p.get("payPassword")).equals(user.pin)) {
                    return fail("sdk010013", "用户验证未通过");
                }
                String outTradeNo = p.get("outTradeNo");
                if ("pay".equals(path) && !hmac(app[0], outTradeNo + p.get("payFee") + p.get("random")).equals(p.get("sign"))) {
                    return fail("HR0007", "订单验签失败");
                }
                BigDecimal amount = new BigDecimal("pay".equals(path) ? p.get("payFee") : p.get("tranAmt"));
                if (!"recharge".equals(path) && amount.compareTo(user.balance) > 0) {
                    return fail("HR0008", "余额不足");
                }
                user.balance = "recharge".equals(path) ? user.balance.add(amount) : user.balance.subtract(amount);
                user.transactions.add(reply("outTradeNo", outTradeNo, "tranAmt", amount.setScale(2).toPlainString(),
                        "tranType", "recharge".equals(path) ? "2" : "pay".equals(path) ? "4" : "3", "balance", user.balance.toPlainString()));
                Map<String, String> notice = new HashMap<>();
                notice.put("outTradeNo", outTradeNo);
                notice.put("sign", hmac(app[0], outTradeNo));
                try {
                    post(app[1], notice);
                } catch (IOException e) {
                    // the operation stands; the merchant's order stays waiting
                }
                return ok("outTradeNo", outTradeNo, "balance", user.balance.toPlainString());
            default:
                return null;
        }
    }

    private static void addCard(User user, Map<String, String> p) {
        String cardNo = p.get("cardNo");
        user.cardNos.add(cardNo);
        user.cards.add(reply("cardNo", cardNo.substring(0, 4) + "********" + cardNo.substring(cardNo.length() - 4), "phone", p.get("phone")));
    }

    /** Decrypts a PIN cipher (hex, RSA PKCS#1 v1.5) with the bank's private key; returns the PIN block in hex. */
    private String pinBlock(String cipherHex) throws Exception {
        byte[] data = new byte[cipherHex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(cipherHex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pinKeys.getPrivate());
        return new BigInteger(1, rsa.doFinal(data)).toString(16);
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> map = reply("returnCode", "000000");
        map.putAll(reply(keyValues));
        return map;
    }

    private static Map<String, Object> fail(String code, String msg) {
        return reply("returnCode", "999999", "errorCode", code, "errorMsg", msg);
    }
}
