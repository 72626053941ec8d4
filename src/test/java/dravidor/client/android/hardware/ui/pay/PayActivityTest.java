/*
 * Walks a signed-up account to a paid tracker plan and checks what each payment route shows.
 * openPayFromSettings adds a pet, binds a device to it and reloads the device pet list through
 * controller calls made blocking by await, then opens PayActivity from the settings screen.
 * PayTask answers, WXPayEntryActivity responses and toasts are the inputs and outputs. setUp and
 * tearDown reset the static PayTask answer, the login and the tracked screens, so tests don't see
 * each other's state.
 */
package dravidor.client.android.hardware.ui.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.support.EventBusUtil;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PayController;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.ui.beibei.PetHardwareSettingActivity;
import dravidor.client.android.hardware.wxapi.WXPayEntryActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private static final String IMEI = "860000000000011";
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        // A null answer undoes the map set by alipayPaidAnswerClosesPayScreen, so Alipay orders
        // fall back to the failing answer unless a test sets one.
        PayTask.answer(null);
        forgetScreens();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the login keeps the next test's sign-up from finding this account still logged
        // in.
        AccountManager.getInstance().clearLoginAccount();
        forgetScreens();
    }

    /**
     * The activity list, the login and the event buses are static: what earlier tests left would be taken for open
     * screens and a stored login, and their pay screens would still answer pay events.
     */
    private static void forgetScreens() {
        for (Activity stale : ActivitiesHelper.getInstance().getTargetActivity(Activity.class)) {
            if (EventBusUtil.getInstance().getCommonEventBus().isRegistered(stale)) {
                EventBusUtil.getInstance().getCommonEventBus().unregister(stale);
            }
            ActivitiesHelper.getInstance().removeActivity(stale);
        }
    }

    @Test
    public void wechatPlanOrderEndsInWechatMissingText() {
        Activity pay = openPayFromSettings(R.id.pay_six_month_layout);
        pay.findViewById(R.id.wechatpay_layout).performClick();
        AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("standin", PayController.WX_APPID);
        assertEquals(pay.getString(R.string.wechat_is_not_installed), ShadowToast.getTextOfLatestToast());
        // After a failed order the pay screen stays open.
        assertTrue(!pay.isFinishing());
    }

    @Test
    public void alipayPlanOrderEndsInPayFailText() {
        Activity pay = openPayFromSettings(R.id.pay_one_year_layout);
        pay.findViewById(R.id.alipay_layout).performClick();
        AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pay.getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(!pay.isFinishing());
    }

    @Test
    public void alipayPaidAnswerClosesPayScreen() {
        Activity pay = openPayFromSettings(R.id.pay_six_month_layout);
        // The answer is set before the click, since the order reads it when it runs.
        PayTask.answer(Collections.singletonMap("resultStatus", "9000"));
        pay.findViewById(R.id.alipay_layout).performClick();
        AppDriver.until(pay::isFinishing);
        assertEquals(pay.getString(R.string.pay_success_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatFailureAnswerReachesPayScreen() {
        Activity pay = openPayFromSettings(R.id.pay_six_month_layout);
        // The entry activity is a separate screen, so the fail toast shows that its response
        // reached the open pay screen.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -1;
        entry.onResp(resp);
        AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pay.getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
    }

    /** Buys a plan for a tracker bound to a pet of the signed-up account, from the tracker's settings screen. */
    private Activity openPayFromSettings(int planRow) {
        AppDriver.signUp(server, "13800000011", "secret1");
        Activity launcher = AppDriver.launch();
        Activity[] main = new Activity[1];
        // The one-element array lets the lambda keep the main activity; the condition retries
        // next(launcher) until it returns one.
        AppDriver.until(() -> (main[0] = AppDriver.next(launcher)) != null);
        Account account = AccountManager.getInstance().getLoginAccount();
        // The calls run in order: the pet must exist to get petId, the bind uses it, and the
        // reloaded device pet list gives the PetBean the settings screen is launched with.
        this.<Boolean>await(l -> PetController.getInstance().addPet(account, "Bobo", "", 1, 1, "2016-01-01", l));
        long petId = account.getPets().get(0).id;
        this.<DeviceInfoBean>await(l -> HardwareController.getInstance().deviceBind(account, IMEI, "1234", 1, petId, l));
        PetBean pet = this.<PetListBean>await(l -> HardwareController.getInstance().getDevicePetList(account, l)).pets.get(0);
        PetHardwareSettingActivity.launch(main[0], pet);
        Activity settings = AppDriver.next(main[0]);
        settings.findViewById(planRow).performClick();
        Activity pay = AppDriver.next(settings);
        assertEquals(PayActivity.class, pay.getClass());
        return pay;
    }

    private <T> T await(Function<Listener<T>, Controller> call) {
        // Object is used so one slot can hold either the result or the ClientException. A null
        // result leaves the condition false.
        AtomicReference<Object> done = new AtomicReference<>();
        call.apply(new Listener<T>() {
            @Override
            public void onNext(Controller controller, T result) {
                done.set(result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                done.set(e);
            }
        });
        AppDriver.until(() -> done.get() != null);
        if (done.get() instanceof ClientException) {
            // A controller error fails the test with the exception as its message, instead of
            // returning it as a result.
            throw new AssertionError(done.get());
        }
        @SuppressWarnings("unchecked") T result = (T) done.get();
        return result;
    }
}
