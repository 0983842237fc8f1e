/*
 * A lazily created singleton holding the merchant appId, appSecret and wxAppId, which PayRequest
 * and WDWechatPaymentActivity read, plus a payment-in-progress flag and a shared cached thread
 * pool.
 */
package cn.wd.checkout.processor;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 支付状态与商户凭据（单例），以及执行网络与渠道调用的线程池
 */
public class PayManager {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private static PayManager instance;

    public String appId;
    public String appSecret;
    public String wxAppId;

    /**
     * volatile, so a value set on one thread is seen by the executor's threads.
     */
    private volatile boolean paying;

    private PayManager() {
    }

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public boolean isPaying() {
        return paying;
    }

    public void setPaying(Context context, boolean isPaying) {
        paying = isPaying;
    }
}
