/*
 * Gathers a driver, handlers keyed by their @HandlerAlias value, and the converter switch. build
 * then hands a copy of the handler map to a new CommandRouter, so handlers added afterwards do not
 * reach routers already built.
 */
package callara.client.android.commandrouter;

import callara.client.android.commandrouter.annotation.HandlerAlias;
import callara.client.android.commandrouter.driver.UriDriver;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the driver and the handlers of a CommandRouter. A handler without @HandlerAlias is
 * refused; a second handler with the same alias replaces the first.
 */
public class CommandRouterBuilder {
    private UriDriver mDriver;
    private final Map<String, CommandHandler> mHandlers = new HashMap<>();
    private boolean mGeneralValueConverters;

    public CommandRouterBuilder setDriver(UriDriver driver) {
        mDriver = driver;
        return this;
    }

    public CommandRouterBuilder addCommandHandler(CommandHandler handler) {
        // The alias is read from the handler's runtime class, so a subclass must carry its own
        // annotation.
        HandlerAlias alias = handler.getClass().getAnnotation(HandlerAlias.class);
        if (alias == null) {
            throw new IllegalArgumentException(handler.getClass().getName() + " has no @HandlerAlias");
        }
        mHandlers.put(alias.value(), handler);
        return this;
    }

    /**
     * Lets parameters of type int, long, float, double and boolean (and their boxes) be filled from
     * the query text; without it only String parameters can be filled.
     */
    public CommandRouterBuilder addGeneralValueConverters() {
        mGeneralValueConverters = true;
        return this;
    }

    public CommandRouter build() {
        // With no driver set, a default UriDriver is used.
        return new CommandRouter(mDriver != null ? mDriver : new UriDriver(), new HashMap<>(mHandlers), mGeneralValueConverters);
    }
}
