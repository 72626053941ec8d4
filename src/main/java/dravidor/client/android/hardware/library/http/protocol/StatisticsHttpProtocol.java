/*
 * Posts form-encoded statistics to the single path /interface. Both methods send the same three
 * fields, content, time and sign, and differ only in the bean type the response is converted to.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Field;
import callara.client.android.retrofit.http.FormUrlEncoded;
import callara.client.android.retrofit.http.POST;

import dravidor.client.android.hardware.library.bean.LoginStatisticsResultBean;
import dravidor.client.android.hardware.library.bean.StatisticsResultBean;

public interface StatisticsHttpProtocol {

    @FormUrlEncoded
    @POST("/interface")
    LoginStatisticsResultBean login(@Field("content") String content, @Field("time") long time, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("/interface")
    StatisticsResultBean post(@Field("content") String content, @Field("time") long time, @Field("sign") String sign);
}
