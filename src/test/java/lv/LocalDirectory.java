package lv;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * The local directory for tries and tests: UnboundID's in-memory directory server on loopback,
 * with the standard schema plus data/extra-schema.ldif, loaded from data/example.ldif.
 * `mvn exec:java@ldap` runs it on 127.0.0.1:10389; tests start it on a free port.
 */
public class LocalDirectory {

    public static final String BASE = "dc=example,dc=com";
    public static final String ADMIN = "cn=admin,dc=example,dc=com";
    public static final String PASSWORD = "secret";

    /** The configuration the server starts with; tests may add listeners (TLS) before starting. */
    public static InMemoryDirectoryServerConfig config(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE, "cn=config");
        config.addAdditionalBindCredentials(ADMIN, PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema("data/extra-schema.ldif")));
        return config;
    }

    public static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config) throws Exception {
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, "data/example.ldif");
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(config(args.length > 0 ? Integer.parseInt(args[0]) : 10389));
        System.out.println("Directory on ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE + ", bind " + ADMIN + " / " + PASSWORD);
    }
}
