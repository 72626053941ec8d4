/*
 * Sends analytics to a statistics service by turning a bean into JSON, signing it and posting it
 * through a StatisticsHttpProtocol. Each method repeats the same steps: it serializes with
 * GsonUtils, reads the clock in milliseconds, builds a new JSON-converter protocol from
 * HttpProtocolFactory, signs through NativeLibUtil with the application context, and sends body,
 * timestamp and signature together. No state is kept between calls. Any exception inside a method
 * is replaced by the default HTTP exception from HttpExceptionFilter.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.LoginStatisticsBean;
import dravidor.client.android.hardware.library.bean.LoginStatisticsResultBean;
import dravidor.client.android.hardware.library.bean.StatisticsBean;
import dravidor.client.android.hardware.library.bean.StatisticsListBean;
import dravidor.client.android.hardware.library.bean.StatisticsResultBean;
import dravidor.client.android.hardware.library.exception.HttpExceptionFilter;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.http.protocol.StatisticsHttpProtocol;
import dravidor.client.android.sign.NativeLibUtil;

public class HttpStatisticsStore {
	/**
	 * Copies each argument into a LoginStatisticsBean, with appId fixed at 5 rather than passed
	 * in. It returns the server's LoginStatisticsResultBean as is, where the post methods reduce
	 * their result to a boolean.
	 */
	public LoginStatisticsResultBean login(long ycid, String mac, int plat, String osVersion,
			String language, String deviceName, String dpi, String net, int packetId,
			int appVersion, String openUuid, String imsi, String carrier, long uid, long cityId) throws ClientException {
		try{
			LoginStatisticsBean statisticsBean = new LoginStatisticsBean();
			statisticsBean.ycid = ycid;
			statisticsBean.mac = mac;
			statisticsBean.plat = plat;
			statisticsBean.osVersion = osVersion;
			statisticsBean.language = language;
			statisticsBean.deviceName = deviceName;
			statisticsBean.dpi = dpi;
			statisticsBean.net = net;
			statisticsBean.packetId = packetId;
			statisticsBean.appVersion = appVersion;
			statisticsBean.openUuid = openUuid;
			statisticsBean.imsi = imsi;
			statisticsBean.carrier = carrier;
			statisticsBean.uid = uid;
			statisticsBean.cityId = cityId;
			statisticsBean.appId = 5;
			String body = GsonUtils.getInstance().parse(statisticsBean);
			long timestamp = System.currentTimeMillis();
			StatisticsHttpProtocol protocol = HttpProtocolFactory.getInstance().newJsonConverterProtocol(
					"http://stats.service.example", StatisticsHttpProtocol.class);
			// The signed string is body, "@", timestamp, "@"; with body {"uid":1} and timestamp
			// 12345 it is {"uid":1}@12345@. The same timestamp variable is sent in the next call,
			// so the signed values and the sent values come from one clock reading.
			String signature = NativeLibUtil.getInstance().sign2(BaseApplication.app.getApplicationContext(), false, body + "@" + timestamp + "@", 2);
			return protocol.login(body, timestamp, signature);
		}catch (Exception e){
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}

	public boolean postSingle(StatisticsBean statisticsBean) throws ClientException {
		try{
			String body = GsonUtils.getInstance().parse(statisticsBean);
			long timestamp = System.currentTimeMillis();
			StatisticsHttpProtocol protocol = HttpProtocolFactory.getInstance().newJsonConverterProtocol(
					"http://stats.service.example", StatisticsHttpProtocol.class);
			String signature = NativeLibUtil.getInstance().sign2(BaseApplication.app.getApplicationContext(), false, body + "@" + timestamp + "@", 2);
			StatisticsResultBean result = protocol.post(body, timestamp, signature);
			// Gives true only for status 200; any other status gives false without throwing. A
			// null result raises a NullPointerException, which the catch turns into the default
			// HTTP exception.
			return result.status == 200;
		}catch (Exception e){
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}

	/**
	 * Works exactly like postSingle, except that the whole StatisticsListBean is serialized into
	 * one body and sent in a single post call.
	 */
	public boolean postMultil(StatisticsListBean statisticsList) throws ClientException {
		try{
			String body = GsonUtils.getInstance().parse(statisticsList);
			long timestamp = System.currentTimeMillis();
			StatisticsHttpProtocol protocol = HttpProtocolFactory.getInstance().newJsonConverterProtocol(
					"http://stats.service.example", StatisticsHttpProtocol.class);
			String signature = NativeLibUtil.getInstance().sign2(BaseApplication.app.getApplicationContext(), false, body + "@" + timestamp + "@", 2);
			StatisticsResultBean result = protocol.post(body, timestamp, signature);
			return result.status == 200;
		}catch (Exception e){
			throw HttpExceptionFilter.getInstance().getDefaultHttpException();
		}
	}
}
