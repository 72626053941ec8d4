/*
 * Declares the account endpoints: login, single sign-on, registration, password reset, logout,
 * account binding, and user info read and update. Each is a POST of an FYPB.FY_CLIENT body to the
 * path in its @POST value. All but one also carry a String @Tag as request metadata.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface UserHttpProtocol {

    @POST("/user/accountBind")
    FYPB.FY_CLIENT accountBind(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/login/authLogin")
    FYPB.FY_CLIENT ssoLogin(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/login/reg")
    FYPB.FY_CLIENT register(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/login/resetPassword")
    FYPB.FY_CLIENT resetPassword(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/user/updateToken")
    FYPB.FY_CLIENT updatePushToken(@Body FYPB.FY_CLIENT body);

    @POST("/login/login")
    FYPB.FY_CLIENT login(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/login/logout")
    FYPB.FY_CLIENT logout(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/user/info")
    FYPB.FY_CLIENT getUserInfo(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/user/update")
    FYPB.FY_CLIENT update(@Tag String tag, @Body FYPB.FY_CLIENT body);

}
