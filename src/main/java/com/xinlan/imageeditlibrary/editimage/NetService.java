/*
 * Declares a form-encoded Retrofit POST to BeautifulImgChat/sync that sends the phone, billingid,
 * result and productid fields and returns the raw response body.
 */
package com.xinlan.imageeditlibrary.editimage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface NetService {
    /**
     * 回传购买的订单id
     */
    @POST("BeautifulImgChat/sync")
    @FormUrlEncoded
    Call<ResponseBody> getBack(@Field("phone") String phone, @Field("billingid") String billingid, @Field("result") String result, @Field("productid") String productid);

}
