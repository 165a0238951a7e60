package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Stand-in for the proxy host, a BungeeCord fork that no registry serves. It starts from a folder:
 * config.yml lists the backend servers (servers.&lt;id&gt; with address host:port, motd and max), and
 * plugins/ holds the plug-in jars, which the api's PluginManager loads and enables. Clients join,
 * move and leave through it; main types console commands from standard input. Members that neither
 * the plug-in nor this stand-in's start and clients use throw UnsupportedOperationException.
 */
public class BungeeCord extends ProxyServer {

    /** True until stop(). */
    public volatile boolean isRunning = true;

    private final Logger logger = Logger.getLogger("BungeeCord");

    private final PluginManager pluginManager = new PluginManager(this);

    private final File folder;

    private final Map<String, StandInServer> servers = new LinkedHashMap<>();

    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    private final Sender console = new Sender(CommandSender.class, "CONSOLE", null);

    private final TaskScheduler scheduler = StandIn.of(TaskScheduler.class, new Object() {
        // Each task runs on a thread of its own that does not keep the process alive.
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            Thread thread = new Thread(task, owner.getDescription().getName());
            thread.setDaemon(true);
            thread.start();

            // Gives null where BungeeCord's scheduler returns the ScheduledTask of the started
            // task, so a caller here can't cancel through the result.
            return null;
        }
    });

    private final ProxyConfig config = StandIn.of(ProxyConfig.class, new Object() {
        public boolean isLogCommands() {
            // Fixed false, where BungeeCord takes this setting from its config.yml.
            return false;
        }
    });

    public BungeeCord(File folder) throws IOException {
        this.folder = folder;

        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
        Configuration section = config.getSection("servers");

        for (String id : section.getKeys()) {
            Configuration server = section.getSection(id);

            servers.put(id, new StandInServer(id, server.getString("address"), server.getString("motd"), server.getInt("max")));
        }

        ProxyServer.setInstance(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /** Loads and enables the plug-in jars in plugins/, as the proxy does on its start. */
    public void start() {
        File plugins = getPluginsFolder();

        plugins.mkdirs();

        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Starts in the current folder, then runs each line of standard input as a console command. */
    public static void main(String[] args) throws IOException {
        BungeeCord proxy = new BungeeCord(new File("."));

        proxy.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !proxy.console.command(line)) {
                proxy.console.sendMessage("Unknown command: " + line);
            }
        }

        proxy.stop();

        System.exit(0);
    }

    /** A client joins under a name with these permissions, onto a server, or between servers for null. */
    public Client join(String name, String serverId, String... permissions) {
        Client client = new Client(name, Arrays.asList(permissions));

        clients.put(name, client);

        if (serverId != null) {
            client.connect(getServerInfo(serverId));
        }

        return client;
    }

    void leave(Client client) {
        clients.remove(client.getName(), client);
    }

    public StandInServer server(String id) {
        return servers.get(id);
    }

    public Sender console() {
        return console;
    }

    @Override
    public String getName() {
        // BungeeCord answers with its own name; here this throws.
        throw unsupported();
    }

    @Override
    public String getVersion() {
        throw unsupported();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw unsupported();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return clients.values().stream().map(client -> client.player).collect(Collectors.toList());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Client client = clients.get(name);

        return client == null ? null : client.player;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw unsupported();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // BungeeCord returns every configured server by name; here only getServerInfo and server
        // reach them.
        throw unsupported();
    }

    @Override
    public ServerInfo getServerInfo(String id) {
        StandInServer server = servers.get(id);

        return server == null ? null : server.info;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw unsupported();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw unsupported();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw unsupported();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw unsupported();
    }

    @Override
    public void stop() {
        isRunning = false;

        for (StandInServer server : servers.values()) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop(String reason) {
        throw unsupported();
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        throw unsupported();
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableSet(channels);
    }

    @Override
    public String getGameVersion() {
        throw unsupported();
    }

    @Override
    public int getProtocolVersion() {
        throw unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw unsupported();
    }

    @Override
    public CommandSender getConsole() {
        return console.view;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        throw unsupported();
    }

    @Override
    public void broadcast(String message) {
        throw unsupported();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw unsupported();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw unsupported();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord gives the commands its config disables.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw unsupported();
    }

    @Override
    public Title createTitle() {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not in the stand-in proxy");
    }

}
