package callara.client.android.commandrouter;

/**
 * Base of the objects a CommandRouter dispatches to. A subclass is marked with @HandlerAlias and
 * its command methods with @CommandAlias; the first parameter of a command method receives the tag
 * given to executeCommand, the others are filled from @ParamAlias.
 */
public abstract class CommandHandler {
}
