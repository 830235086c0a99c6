package kd.epm.eb.app;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;

/**
 * The audit server of the start: the OLAP data audit stores and searches its records on an Elasticsearch server, at the
 * address of the setting {@code elasticsearch.server.audit}. When the setting is absent, the start runs an Elasticsearch
 * node (the server of the REST client's version, from Maven Central) in this process on free ports of 127.0.0.1, its data
 * in a temporary folder removed at exit, and points the setting at it.
 */
final class AuditServer {

    static final String SETTING = "elasticsearch.server.audit";

    private static Node node;

    private AuditServer() {
    }

    /** As below; a server that cannot start is told, and the start goes on without it. */
    static void startIfUnset(PrintStream out) {
        try {
            startIfUnset();
        } catch (Exception | LinkageError e) {
            out.println("audit server not started: " + e);
        }
    }

    /** Starts the node and sets the setting, unless the setting is given; returns the setting. */
    static synchronized String startIfUnset() throws Exception {
        String setting = System.getProperty(SETTING);
        if (setting != null && !setting.isEmpty()) {
            return setting;
        }
        Path home = Files.createTempDirectory("audit-server");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("node.name", "audit")
                .put("cluster.name", "audit")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", "0")
                .put("transport.port", "0")
                // one node on whatever disk the machine has: the free space does not decide where shards go
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        // the server runs as its own start runs it, without its assertions (they stop it on a machine with cgroup v2)
        AuditServer.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        node = new AuditNode(settings, List.of(Netty4Plugin.class));
        node.start();
        TransportAddress http = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress();
        TransportAddress transport = node.injector().getInstance(TransportService.class).boundAddress().publishAddress();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(home)));
        setting = "ip=" + http.getAddress() + "\nport=" + transport.getPort() + "\nhttpport=" + http.getPort();
        System.setProperty(SETTING, setting);
        return setting;
    }

    private static void stop(Path home) {
        try {
            node.close();
            node.awaitClose(10, TimeUnit.SECONDS);
        } catch (IOException | RuntimeException e) {
            // the process ends anyway
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // a temporary folder left behind
        }
    }

    /** A node with the plug-ins given on the class path (the HTTP transport), as an embedding program starts it. */
    private static final class AuditNode extends Node {

        AuditNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
            super(new Environment(settings, null), plugins, true);
        }
    }
}
