package com.belvalin.android.healthcity_wonders.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The update server's NetApi (Retrofit with Gson). Callbacks arrive on the main thread.
 */
public class RetrofitClient {
    /** Root of the update server (ends with "/"): a placeholder host until a run points it at one. */
    public static String baseUrl = "https://update.healthcity.invalid/";

    private static final Executor MAIN = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Affects enqueue callbacks only. A synchronous execute returns on the calling thread.
            handler.post(command);
        }
    };

    /**
     * A new Retrofit instance is built on every call, so a changed baseUrl takes effect on the
     * next call.
     */
    public static NetApi getNetService() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN)
                .build()
                .create(NetApi.class);
    }
}
