/*
 * Declares each backend endpoint as a Retrofit method: its relative path is the @POST value and
 * its @Field names become the form keys. Common.getAPI() builds the implementation against the
 * configured base URL with a scalars converter, so each reply is the raw body string. Each call
 * returns a cold Observable, so the request is sent on subscription and sent again on every new
 * subscription. Callers pass plain strings by position, so two String arguments swapped in a call
 * still compile and send each value under the other's key.
 */
package com.zalteno.fikisha.realestatetz.Retrofit;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The Fikisha backend. Every call is a form POST; replies are read as plain text (JSON replies are
 * parsed by the callers).
 */
public interface FikishaServiceAPI {

    /**
     * The test reads the reply as eight '#'-separated fields, with the phone at index 1 and the
     * name at index 2.
     */
    @FormUrlEncoded
    @POST("authe")
    Observable<String> authe(@Field("phone") String phone, @Field("password") String password);

    /**
     * This reply is '#'-separated as well, and the test takes the new user's id from index 7. The
     * test passes an empty string for email.
     */
    @FormUrlEncoded
    @POST("registerUser")
    Observable<String> registerUser(@Field("name") String name, @Field("phone") String phone,
                                    @Field("email") String email, @Field("region") String region,
                                    @Field("password") String password);

    /**
     * getcount and getallgroups take the same two fields in the same order, cachepreventer first
     * and then userid.
     */
    @FormUrlEncoded
    @POST("getcount")
    Observable<String> getcount(@Field("cachepreventer") String cachepreventer, @Field("userid") String userid);

    @FormUrlEncoded
    @POST("getallgroups")
    Observable<String> getallgroups(@Field("cachepreventer") String cachepreventer, @Field("userid") String userid);

    @FormUrlEncoded
    @POST("getallgroupNames")
    Observable<String> getallgroupNames(@Field("userid") String userid);

    @FormUrlEncoded
    @POST("getAllTenants")
    Observable<String> getAllTenants(@Field("token") String token, @Field("userid") String userid);

    /**
     * Groups made here are named by groupName in registerNewContact, registerBulkContacts and
     * getGroupNumbers. getGroupContacts, updateGroupName and deleteGroup name a group by groupId
     * instead.
     */
    @FormUrlEncoded
    @POST("registerGroup")
    Observable<String> registerGroup(@Field("groupName") String groupName, @Field("userid") String userid);

    @FormUrlEncoded
    @POST("registerNewContact")
    Observable<String> registerNewContact(@Field("phone") String phone, @Field("groupName") String groupName,
                                          @Field("userid") String userid);

    /**
     * All contacts travel in one form field as a single string, so the caller must serialise the
     * whole list into it.
     */
    @FormUrlEncoded
    @POST("registerBulkContacts")
    Observable<String> registerBulkContacts(@Field("contacts") String contactsJson, @Field("groupName") String groupName,
                                            @Field("userid") String userid);

    /**
     * Removes a contact by its id. removeContactFromGroup takes the same two values in the
     * opposite order, with userid first.
     */
    @FormUrlEncoded
    @POST("deleteTenant")
    Observable<String> deleteTenant(@Field("contactId") String contactId, @Field("userid") String userid);

    @FormUrlEncoded
    @POST("getGroupNumbers")
    Observable<String> getGroupNumbers(@Field("groupName") String groupName);

    @FormUrlEncoded
    @POST("broadcastmessage_getNames")
    Observable<String> broadcastmessage_getNames(@Field("clusterName") String clusterName);

    /**
     * Takes one phone string and the message text, with no userid.
     */
    @FormUrlEncoded
    @POST("SendSMSBULK")
    Observable<String> SendSMSBULK(@Field("phone") String phone, @Field("message") String message);

    /**
     * The reply is JSON, and the test reads its subscriptionEndDate field.
     */
    @FormUrlEncoded
    @POST("checkSubscription")
    Observable<String> checkSubscription(@Field("userid") String userid);

    @FormUrlEncoded
    @POST("activateTrialSubscription")
    Observable<String> activateTrialSubscription(@Field("userid") String userid);

    /**
     * Six string fields sent in this order. amount travels as text, not as a number.
     */
    @FormUrlEncoded
    @POST("activateSubscription")
    Observable<String> activateSubscription(@Field("userid") String userid, @Field("reference") String reference,
                                            @Field("amount") String amount, @Field("payerPhone") String payerPhone,
                                            @Field("rawPaymentResponse") String rawPaymentResponse,
                                            @Field("planCode") String planCode);

    @FormUrlEncoded
    @POST("sendSenderIdTestSms")
    Observable<String> sendSenderIdTestSms(@Field("userid") String userid, @Field("phone") String phone);

    /**
     * Eleven string fields. businessName through reason describe the application, and
     * paymentReference, amount and rawPaymentResponse match fields that activateSubscription also
     * sends.
     */
    @FormUrlEncoded
    @POST("submitSenderIdApplication")
    Observable<String> submitSenderIdApplication(@Field("userid") String userid,
                                                 @Field("businessName") String businessName,
                                                 @Field("senderId") String senderId,
                                                 @Field("contactPerson") String contactPerson,
                                                 @Field("phone") String phone,
                                                 @Field("email") String email,
                                                 @Field("businessType") String businessType,
                                                 @Field("reason") String reason,
                                                 @Field("paymentReference") String paymentReference,
                                                 @Field("amount") String amount,
                                                 @Field("rawPaymentResponse") String rawPaymentResponse);

    @FormUrlEncoded
    @POST("getUserGroups")
    Observable<String> getUserGroups(@Field("userid") String userid);

    @FormUrlEncoded
    @POST("getGroupContacts")
    Observable<String> getGroupContacts(@Field("userid") String userid, @Field("groupId") String groupId);

    @FormUrlEncoded
    @POST("updateGroupName")
    Observable<String> updateGroupName(@Field("userid") String userid, @Field("groupId") String groupId,
                                       @Field("groupName") String groupName);

    @FormUrlEncoded
    @POST("deleteGroup")
    Observable<String> deleteGroup(@Field("userid") String userid, @Field("groupId") String groupId);

    /**
     * Sends both groupId and groupName for the same group.
     */
    @FormUrlEncoded
    @POST("addContactToGroup")
    Observable<String> addContactToGroup(@Field("userid") String userid, @Field("groupId") String groupId,
                                         @Field("groupName") String groupName, @Field("phone") String phone);

    /**
     * Works like addContactToGroup, but every number goes in the single phones field.
     */
    @FormUrlEncoded
    @POST("bulkAddContactsToGroup")
    Observable<String> bulkAddContactsToGroup(@Field("userid") String userid, @Field("groupId") String groupId,
                                              @Field("groupName") String groupName, @Field("phones") String phones);

    @FormUrlEncoded
    @POST("removeContactFromGroup")
    Observable<String> removeContactFromGroup(@Field("userid") String userid, @Field("contactId") String contactId);

    /** {latestVersionCode, latestVersionName, updateUrl, message} */
    @POST("getAppVersion")
    Observable<String> getAppVersion();

    /** {notifications:[{id, title, message}]} */
    @POST("getNotifications")
    Observable<String> getNotifications();
}
