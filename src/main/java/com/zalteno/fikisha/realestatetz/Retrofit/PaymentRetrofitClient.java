/*
 * Holds one shared Retrofit for the payment gateway. It is built with a Gson converter to match
 * PaymentAPI's JsonObject bodies and with the RxJava 2 adapter for its Observables.
 */
package com.zalteno.fikisha.realestatetz.Retrofit;

import com.zalteno.fikisha.realestatetz.Utils.Common;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PaymentRetrofitClient {

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        String baseUrl = Common.getPaymentBaseUrl();
        // A changed fikisha.payment.url rebuilds the client on the next call.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
