/*
 * Declares one Retrofit call that posts a Sender as JSON to fcm/send, relative to the base URL,
 * and yields a Response.
 */
package com.quavofen.easytaskapp.notifications;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

// sends push notifications through FCM
public interface APIService {
    @Headers({
            "Content-Type:application/json",
            "Authorization:key=YOUR_SERVER_KEY"
    })
    @POST("fcm/send")
    Call<Response> sendNotification(@Body Sender body);
}
