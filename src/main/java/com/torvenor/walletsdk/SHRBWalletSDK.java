/*
 * Client for the bank's wallet service that keeps one static session. init stores fundAppId and
 * the pin key, approveDev then stores appAccessToken, and userLogin stores loginToken, openID and
 * personUnionID, so calls must follow that order before any wallet operation. Each operation first
 * validates locally with checkUser, checkWallet, checkCard or checkAmount. A failed check posts
 * the ErrorMessage map for its code; otherwise request sends a form POST from a background thread.
 * Every result reaches the listener on the main thread, after any OnSuccess step has updated the
 * session.
 */
package com.torvenor.walletsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.lanriza.keyboard.security.UnionCommonPINCrypto;

/**
 * 华瑞银行钱包SDK。每个操作先做本地校验（失败时给出ErrorMessage的错误Map），再POST到银行服务器
 * serverUrl；结果Map（returnCode为HRSDK_HR_CODE_SUCCESS或失败码，errorCode/errorMsg及数据）在主线程交给监听。
 * 会话（初始化、开发者验证、一键登录）保存在本类中。
 */
public class SHRBWalletSDK {

    /**
     * The returnCode of a successful reply; only this value lets a request's OnSuccess step update
     * the session.
     */
    public static final String HRSDK_HR_CODE_SUCCESS = "000000";
    public static final String HRSDK_HR_CODE_FAILURE = "999999";

    /** 银行服务器根地址 */
    public static String serverUrl = System.getProperty("shrb.server", "http://127.0.0.1:8681");
    /** 网络超时（毫秒） */
    public static int timeout = 30000;

    public interface HRSDKListener {
        void onResult(HashMap<String, Object> result);
    }

    private static String fundAppId;
    private static String pinKey;
    private static String appAccessToken;
    private static String loginToken;
    private static String openID;
    private static String personUnionID;

    /**
     * A cached pool gives each request its own thread or a reused one, so replies can arrive in
     * any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Listeners always run through this main-looper handler, even for failures found before any
     * network call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 支付密码加密公钥（Modulus，十六进制），初始化成功后可用 */
    public static String getPinKey() {
        return pinKey;
    }

    /** 初始化SDK */
    public static void init(Context context, final String fundAppId, HRSDKListener listener) {
        // Clearing these first makes approveDev, userLogin and every wallet call fail their
        // session checks until this init succeeds.
        SHRBWalletSDK.fundAppId = null;
        appAccessToken = null;
        loginToken = null;
        HashMap<String, Object> params = new HashMap<>();
        params.put("fundAppId", fundAppId);
        // request adds the appAccessToken and loginToken that are now null, and the form skips
        // them because they are not Strings.
        request("init", params, listener, new OnSuccess() {
            public void run(Map<String, Object> result) {
                SHRBWalletSDK.fundAppId = fundAppId;
                // pinKey is kept for getPinKey and openWallet, and it is left unchanged when init
                // fails.
                pinKey = (String) result.get("pinKey");
            }
        });
    }

    /** 验证开发者 */
    public static void approveDev(String random, String sign, HRSDKListener listener) {
        if (fundAppId == null) {
            fail(listener, ErrorMessage.CODE_SDK000001);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("fundAppId", fundAppId);
        params.put("random", random);
        params.put("sign", sign);
        request("approveDev", params, listener, new OnSuccess() {
            public void run(Map<String, Object> result) {
                appAccessToken = (String) result.get("appAccessToken");
            }
        });
    }

    /** 一键登录 */
    public static void userLogin(String sequcence, HRSDKListener listener) {
        // Reports the first step not yet done: CODE_SDK000001 before init, CODE_SDK000002 before
        // approveDev.
        String code = fundAppId == null ? ErrorMessage.CODE_SDK000001
                : appAccessToken == null ? ErrorMessage.CODE_SDK000002 : null;
        if (code != null) {
            fail(listener, code);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("sequcence", sequcence);
        request("userLogin", params, listener, new OnSuccess() {
            public void run(Map<String, Object> result) {
                // remove keeps loginToken out of the map the listener receives. openID and
                // personUnionID stay in that map and become the ids that every later check
                // compares against.
                loginToken = (String) result.remove("loginToken");
                openID = (String) result.get("openID");
                personUnionID = (String) result.get("personUnionID");
            }
        });
    }

    /** 开通钱包：openID、name、idNo、phone、cardNo、payPassword（明文，本方法加密） */
    public static void openWallet(Map<String, Object> params, HRSDKListener listener) {
        String code = checkUser(params);
        // When the session already holds a personUnionID, opening fails with CODE_SDK010001. The
        // else-if chain stops at the first failing rule.
        if (code == null && !Common.isNull(personUnionID)) {
            code = ErrorMessage.CODE_SDK010001;
        } else if (code == null && !matches(params.get("idNo"), "\\d{17}[\\dXx]")) {
            code = ErrorMessage.CODE_SDK010006;
        } else if (code == null && !matches(params.get("name"), "[\\u4e00-\\u9fa5·]{2,20}")) {
            code = ErrorMessage.CODE_SDK010007;
        }
        if (code == null) {
            code = checkCard(params);
        }
        if (code != null) {
            fail(listener, code);
            return;
        }
        // The password is encrypted into a copy of the map, so the caller's map keeps its clear
        // payPassword and only the cipher is sent.
        HashMap<String, Object> request = new HashMap<>(params);
        request.put("payPassword", new UnionCommonPINCrypto(UnionCommonPINCrypto.ALGORITHM_TYPE_RSA, pinKey,
                UnionCommonPINCrypto.PIN_TYPE_PAY, UnionCommonPINCrypto.FILL_MODE_FIX)
                .encrypt((String) params.get("payPassword")));
        request("openWallet", request, listener, new OnSuccess() {
            public void run(Map<String, Object> result) {
                // From now on, checkWallet accepts requests that carry this personUnionID.
                personUnionID = (String) result.get("personUnionID");
            }
        });
    }

    /** 绑定银行卡：openID、personUnionID、cardNo、phone */
    public static void bindCard(Map<String, Object> params, HRSDKListener listener) {
        String code = checkWallet(params);
        // Card format is checked only after the session and the ids pass, so the first failing
        // rule decides which code is returned.
        run("bindCard", params, code == null ? checkCard(params) : code, listener);
    }

    /** 充值：openID、personUnionID、outTradeNo、tranAmt、payPassword（密文） */
    public static void recharge(Map<String, Object> params, HRSDKListener listener) {
        String code = checkWallet(params);
        run("recharge", params, code == null ? checkAmount(params.get("tranAmt"), ErrorMessage.CODE_SDK020001) : code, listener);
    }

    /** 提现：openID、personUnionID、outTradeNo、tranAmt、payPassword（密文） */
    public static void withdraw(Map<String, Object> params, HRSDKListener listener) {
        String code = checkWallet(params);
        run("withdraw", params, code == null ? checkAmount(params.get("tranAmt"), ErrorMessage.CODE_SDK020002) : code, listener);
    }

    /** 消费：openID、personUnionID、outTradeNo、payAmt、discountAmt、payFee、random、sign、payPassword（密文）等 */
    public static void pay(Map<String, Object> params, HRSDKListener listener) {
        String code = checkWallet(params);
        if (code == null) {
            code = checkAmount(params.get("payFee"), ErrorMessage.CODE_SDK020003);
        }
        if (code == null) {
            code = checkAmount(params.get("payAmt"), ErrorMessage.CODE_SDK020003);
        }
        if (code == null) {
            code = checkAmount(params.get("discountAmt"), ErrorMessage.CODE_SDK020005);
        }
        // payAmt minus discountAmt must equal payFee by value: "10.00" minus "2" against "8.0"
        // passes, because compareTo ignores scale.
        if (code == null && new BigDecimal((String) params.get("payAmt")).subtract(new BigDecimal((String) params.get("discountAmt")))
                .compareTo(new BigDecimal((String) params.get("payFee"))) != 0) {
            code = ErrorMessage.CODE_SDK020004;
        }
        run("pay", params, code, listener);
    }

    /**
     * 查询：type为balance、cards、transactions（tranType）、account（需openID、personUnionID）或userInfo（需openID）
     */
    public static void query(String type, Map<String, Object> params, HRSDKListener listener) {
        // type is sent as a form field on the copy, and the caller's map is left unchanged.
        HashMap<String, Object> request = new HashMap<>(params);
        request.put("type", type);
        // userInfo only needs a logged-in openID; every other type also needs the session's
        // personUnionID.
        run("query", request, "userInfo".equals(type) ? checkUser(params) : checkWallet(params), listener);
    }

    /**
     * The common ending of the operations: a non-null code fails locally, and null sends the
     * request with no session update.
     */
    private static void run(String path, Map<String, Object> params, String code, HRSDKListener listener) {
        if (code != null) {
            fail(listener, code);
        } else {
            request(path, params, listener, null);
        }
    }

    /**
     * Returns null when init, approveDev and login are done and params' openID equals the
     * logged-in openID. Otherwise it returns the code of the first failing step, so a complete
     * session with an openID of "" gives CODE_SDK010010.
     */
    private static String checkUser(Map<String, Object> params) {
        if (fundAppId == null) {
            return ErrorMessage.CODE_SDK000001;
        } else if (appAccessToken == null) {
            return ErrorMessage.CODE_SDK000002;
        } else if (loginToken == null) {
            return ErrorMessage.CODE_SDK010003;
        }
        Object id = params.get("openID");
        if (!(id instanceof String) || Common.isNull((String) id)) {
            return ErrorMessage.CODE_SDK010010;
        }
        return id.equals(openID) ? null : ErrorMessage.CODE_SDK010004;
    }

    /**
     * On top of checkUser, requires a personUnionID in the session and a matching non-empty
     * personUnionID in params.
     */
    private static String checkWallet(Map<String, Object> params) {
        String code = checkUser(params);
        if (code != null) {
            return code;
        } else if (Common.isNull(personUnionID)) {
            return ErrorMessage.CODE_SDK010002;
        }
        Object id = params.get("personUnionID");
        if (!(id instanceof String) || Common.isNull((String) id)) {
            return ErrorMessage.CODE_SDK010011;
        }
        return id.equals(personUnionID) ? null : ErrorMessage.CODE_SDK010005;
    }

    private static String checkCard(Map<String, Object> params) {
        // phone must be 11 digits that start with 1 followed by 3 to 9; cardNo must be 16 to 19
        // digits.
        if (!matches(params.get("phone"), "1[3-9]\\d{9}")) {
            return ErrorMessage.CODE_SDK010008;
        }
        return matches(params.get("cardNo"), "\\d{16,19}") ? null : ErrorMessage.CODE_SDK010009;
    }

    private static String checkAmount(Object amount, String emptyCode) {
        // emptyCode lets each caller report its own code for a missing amount; an amount that is
        // present but badly formatted always gives CODE_SDK020005.
        if (!(amount instanceof String) || Common.isNull((String) amount)) {
            return emptyCode;
        }
        return Common.checkMoneyFormat((String) amount) ? null : ErrorMessage.CODE_SDK020005;
    }

    private static boolean matches(Object value, String regex) {
        // Values that are not Strings, including null, never match, and String.matches must match
        // the whole string.
        return value instanceof String && ((String) value).matches(regex);
    }

    @SuppressWarnings("unchecked")
    private static void fail(final HRSDKListener listener, String code) {
        // The map is built on the caller's thread and delivered later on the main thread, so the
        // listener never runs inside the calling method.
        final HashMap<String, Object> map = ErrorMessage.getErrorMap(code);
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onResult(map);
            }
        });
    }

    private interface OnSuccess {
        void run(Map<String, Object> result);
    }

    /**
     * 后台线程POST（表单，仅字符串参数，带上会话令牌），结果在主线程交给监听；网络或数据错误为sdk090001
     */
    private static void request(final String path, final Map<String, Object> params, final HRSDKListener listener,
                                final OnSuccess onSuccess) {
        // The session tokens are copied into all at call time, so a token that changes after this
        // call does not affect the request.
        final StringBuilder form = new StringBuilder();
        HashMap<String, Object> all = new HashMap<>(params);
        all.put("appAccessToken", appAccessToken);
        all.put("loginToken", loginToken);
        executor.execute(new Runnable() {
            public void run() {
                HashMap<String, Object> result = null;
                try {
                    for (Map.Entry<String, Object> e : all.entrySet()) {
                        if (e.getValue() instanceof String) {
                            // Only String values are sent, so tokens that are still null are left
                            // out rather than sent as "null".
                            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/" + path).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws for HTTP error statuses, and that, like network or
                    // JSON errors, ends in the catch and becomes CODE_SDK090001.
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    conn.disconnect();
                    Map<String, Object> map = new Gson().fromJson(body.toString("UTF-8"),
                            new TypeToken<Map<String, Object>>() {
                            }.getType());
                    // Gson returns null for an empty body, which also becomes CODE_SDK090001.
                    result = map == null ? null : new HashMap<>(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final HashMap<String, Object> reply = result != null ? result : ErrorMessage.getErrorMap(ErrorMessage.CODE_SDK090001);
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The session update runs before the listener, so a listener that starts
                        // the next step already sees the new token.
                        if (onSuccess != null && HRSDK_HR_CODE_SUCCESS.equals(reply.get("returnCode"))) {
                            onSuccess.run(reply);
                        }
                        listener.onResult(reply);
                    }
                });
            }
        });
    }
}
