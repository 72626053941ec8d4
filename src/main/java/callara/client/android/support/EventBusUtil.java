/*
 * Holds two independent EventBus instances built from fresh builders, separate from the default
 * bus. Events posted on one never reach subscribers registered only on the other.
 */
package callara.client.android.support;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's two event buses: one for general events and one for messaging events.
 */
public class EventBusUtil {

    private static final EventBusUtil INSTANCE = new EventBusUtil();

    private final EventBus mCommonEventBus = EventBus.builder().build();
    private final EventBus mMessageEventBus = EventBus.builder().build();

    private EventBusUtil() {
    }

    public static EventBusUtil getInstance() {
        return INSTANCE;
    }

    public EventBus getCommonEventBus() {
        return mCommonEventBus;
    }

    public EventBus getMessageEventBus() {
        return mMessageEventBus;
    }
}
