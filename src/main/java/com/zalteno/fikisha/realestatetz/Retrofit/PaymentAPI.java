package com.zalteno.fikisha.realestatetz.Retrofit;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The payment gateway: a transaction is requested with {phone, amount}, then polled by its
 * reference.
 */
public interface PaymentAPI {

    @POST("transactions")
    Observable<JsonObject> createTransaction(@Body JsonObject body);

    @GET("transactions/{reference}")
    Observable<JsonObject> checkTransactionStatus(@Path("reference") String reference);
}
