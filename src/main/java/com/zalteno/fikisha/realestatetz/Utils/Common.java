/*
 * getAPI keeps one Retrofit and reuses it while the API URL property stays the same. It is built
 * with a scalars converter, so replies arrive as plain strings.
 */
package com.zalteno.fikisha.realestatetz.Utils;

import com.zalteno.fikisha.realestatetz.Retrofit.FikishaServiceAPI;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Where the backend and the payment gateway live. Both are settings: the system properties
 * fikisha.api.url and fikisha.payment.url, pointing at this machine unless set.
 */
public class Common {

    public static final String API_URL_PROPERTY = "fikisha.api.url";
    public static final String PAYMENT_URL_PROPERTY = "fikisha.payment.url";

    private static Retrofit retrofit;

    public static String getApiBaseUrl() {
        return System.getProperty(API_URL_PROPERTY, "http://localhost:8085/");
    }

    public static String getPaymentBaseUrl() {
        return System.getProperty(PAYMENT_URL_PROPERTY, "http://localhost:8086/");
    }

    public static FikishaServiceAPI getAPI() {
        String baseUrl = getApiBaseUrl();
        // A changed fikisha.api.url rebuilds the client on the next call. A URL with a path must
        // end in '/', or Retrofit's builder rejects it.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        // Each call returns a new service proxy over the shared Retrofit.
        return retrofit.create(FikishaServiceAPI.class);
    }
}
