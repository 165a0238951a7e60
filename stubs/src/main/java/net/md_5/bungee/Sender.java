package net.md_5.bungee;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.CommandSender;

/**
 * Stand-in for a command sender of the proxy host: the console, and the base of each Client. It holds
 * its permissions (null: every one) and keeps, in order, and prints in UTF-8 the messages it is sent.
 */
public class Sender {

    private static final PrintWriter OUT = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);

    /** What the plug-in is handed. */
    public final CommandSender view;

    private final String name;
    private final Collection<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    Sender(Class<? extends CommandSender> type, String name, Collection<String> permissions) {
        this.view = StandIn.of(type, this);
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);

        OUT.println("[" + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Types a command line, as the host passes it to the plug-ins' commands. */
    public boolean command(String line) {
        return BungeeCord.getInstance().getPluginManager().dispatchCommand(view, line);
    }

}
