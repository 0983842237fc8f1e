/*
 * Retrofit service with two calls. One is a GET to whatever full URL is passed, returning the raw
 * body unparsed. The other is a form-encoded POST to apiv2/app/check that sends four fields and
 * converts the reply into UpdateAppInfo.
 */
package com.belvalin.android.healthcity_wonders.net;

import com.belvalin.android.healthcity_wonders.entity.UpdateAppInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface NetApi {
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);
    /**
     * 检查更新--查询信息
     */
    @FormUrlEncoded
    @POST("apiv2/app/check")
    Call<UpdateAppInfo> getUpdateAppInfo(@Field("_api_key") String api_key,
                                         @Field("appKey") String appKey,
                                         @Field("buildVersion") String buildVersion,
                                         @Field("buildBuildVersion") String buildBuildVersion);



}
