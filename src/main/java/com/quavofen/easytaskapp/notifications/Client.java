/*
 * Caches one Retrofit with a Gson converter per base URL, keyed after IO.serverUrl rewrites the
 * URL.
 */
package com.quavofen.easytaskapp.notifications;

import com.quavofen.easytaskapp.utils.IO;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// gives one Retrofit per base URL
public class Client {
    private static final Map<String, Retrofit> retrofits = new HashMap<>();

    /**
     * synchronized so concurrent callers never build two instances for one URL. Inputs that
     * rewrite to the same address share one Retrofit.
     */
    public static synchronized Retrofit getRetrofit(String url) {
        String baseUrl = IO.serverUrl(url);
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit;
    }
}
