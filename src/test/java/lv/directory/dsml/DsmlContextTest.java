package lv.directory.dsml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dsml.DsmlServer;
import lv.LocalDirectory;
import lv.ProgramTest;

/**
 * The rules the DSML jobs rest on: the translation of LDAP filters, the mapping of DSML results
 * to JNDI exceptions, value types, search scopes and names, and paged searches. The context is
 * opened as the program opens it, through an InitialLdapContext on the factory, against the
 * stand-in gateway in front of the local directory.
 */
class DsmlContextTest extends ProgramTest {

    static final String PEOPLE = "ou=People," + LocalDirectory.BASE;
    static DsmlServer gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = new DsmlServer(0, "127.0.0.1", server.getListenPort(), null, null);
        gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    static LdapContext open(int port, String password, Map<String, String> more) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "lv.directory.dsml.DsmlCtxFactory");
        env.put(Context.PROVIDER_URL, "http://127.0.0.1:" + port + "/dsml");
        env.put(Context.REFERRAL, "ignore");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, LocalDirectory.ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.putAll(more);
        return new InitialLdapContext(env, null);
    }

    static LdapContext open() throws NamingException {
        return open(gateway.getPort(), LocalDirectory.PASSWORD, Map.of());
    }

    /** The DSML filter element made of an LDAP filter, written compactly. */
    static String dsml(String filter) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element parent = doc.createElementNS(DsmlContext.DSML_NS, "filter");
        DsmlFilter.append(parent, filter);
        return render((Element) parent.getFirstChild());
    }

    static String render(Element e) {
        StringBuilder s = new StringBuilder(e.getLocalName());
        for (String a : new String[] { "name", "matchingRule", "dnAttributes" })
            if (e.hasAttribute(a)) s.append(' ').append(e.getAttribute(a));
        List<String> parts = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) parts.add(render((Element) n));
        if (!parts.isEmpty()) return s + "(" + String.join(",", parts) + ")";
        if (e.getAttributeNS(DsmlContext.XSI_NS, "type").endsWith("base64Binary")) return s + " b64:" + e.getTextContent();
        return e.hasChildNodes() ? s + " '" + e.getTextContent() + "'" : s.toString();
    }

    @Test
    void filtersBecomeDsmlElements() throws Exception {
        assertEquals("present objectClass", dsml(""));
        assertEquals("equalityMatch uid(value 'alice')", dsml("uid=alice"));
        assertEquals("and(equalityMatch objectClass(value 'person'),or(substrings cn(initial 'a*b'),not(equalityMatch sn(value '(x)'))))",
                dsml("(&(objectClass=person)(|(cn=a\\2ab*)(!(sn=\\28x\\29))))"));
        assertEquals("present cn", dsml("(cn=*)"));
        assertEquals("substrings cn(any 'a',any 'b\\')", dsml("(cn=*a*b\\5c*)"));
        assertEquals("substrings cn(initial 'a',final 'z')", dsml("(cn=a*z)"));
        assertEquals("or(greaterOrEqual age(value '5'),lessOrEqual age(value '3'),approxMatch cn(value 'bob'))", dsml("(|(age>=5)(age<=3)(cn~=bob))"));
        assertEquals("extensibleMatch cn 2.5.13.5 true(value 'Bob')", dsml("(cn:dn:2.5.13.5:=Bob)"));
        assertEquals("extensibleMatch caseExactMatch(value 'x')", dsml("(:caseExactMatch:=x)"));
        // hex escapes are UTF-8 bytes; bytes that are no text travel in base64; \c quotes c (RFC 2254)
        assertEquals("equalityMatch cn(value '\u00e9t\u00e9')", dsml("(cn=\\c3\\a9t\\c3\\a9)"));
        assertEquals("equalityMatch photo(value b64:/wA=)", dsml("(photo=\\ff\\00)"));
        assertEquals("equalityMatch cn(value 'a*b')", dsml("(cn=a\\*b)"));

        for (String bad : new String[] { "(cn=x", "(&(a=b)", "(=x)", "(>=5)", "(cn=x))", "(cn=x\\)", "(&(a=b)x)", "(cn=x\\" })
            assertThrows(InvalidSearchFilterException.class, () -> dsml(bad), bad);
    }

    @Test
    void ldapResultsBecomeJndiExceptions() throws Exception {
        String dn = "uid=dsmlerrors," + PEOPLE;
        server.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: dsmlerrors", "cn: e", "sn: e");
        LdapContext ctx = open();
        try {
            NamingException e = assertThrows(NameNotFoundException.class,
                    () -> ctx.getAttributes("uid=nobody," + PEOPLE, new String[] { "cn" }));
            assertTrue(e.getMessage().startsWith("[LDAP: error code 32 - "), e.getMessage());
            assertThrows(NameAlreadyBoundException.class, () -> ctx.createSubcontext(dn, person("dsmlerrors")));
            assertThrows(ContextNotEmptyException.class, () -> ctx.destroySubcontext(PEOPLE));
            assertThrows(NoSuchAttributeException.class, () -> ctx.modifyAttributes(dn, new ModificationItem[] {
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("mail", "nobody@example.com")) }));
            Attributes noSn = person("nosn");
            noSn.remove("sn");
            assertThrows(SchemaViolationException.class, () -> ctx.createSubcontext("uid=nosn," + PEOPLE, noSn));
            // an error after entries comes after them, as with the LDAP provider
            NamingEnumeration<SearchResult> found = ctx.search(PEOPLE, "(uid=*)",
                    new SearchControls(SearchControls.ONELEVEL_SCOPE, 1, 0, null, false, false));
            assertTrue(found.hasMore());
            found.next();
            assertThrows(SizeLimitExceededException.class, found::hasMore);
        } finally {
            ctx.close();
            server.deleteSubtree(dn);
        }
        assertNull(server.getEntry("uid=nosn," + PEOPLE));
    }

    @Test
    void gatewayFailuresBecomeJndiExceptions() throws Exception {
        // the program asks for new credentials on "code 49" (UserProps.authError)
        NamingException e = assertThrows(AuthenticationException.class, () -> open(gateway.getPort(), "wrong", Map.of()));
        assertTrue(e.getMessage().contains("error code 49"), e.getMessage());
        assertThrows(AuthenticationNotSupportedException.class,
                () -> open(gateway.getPort(), "x", Map.of(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5")));

        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertThrows(CommunicationException.class, () -> open(closed, LocalDirectory.PASSWORD, Map.of()));
        DsmlServer cut = new DsmlServer(0, "127.0.0.1", closed, null, null);
        cut.start();
        try {
            assertThrows(CommunicationException.class, () -> open(cut.getPort(), LocalDirectory.PASSWORD, Map.of()));
        } finally {
            cut.stop();
        }
    }

    @Test
    void valuesKeepTheirTypes() throws Exception {
        String dn = "uid=dsmlvalues," + PEOPLE;
        byte[] photo = { (byte) 0xff, (byte) 0xd8, 0, 1, (byte) 0x80 };
        Attributes attrs = person("dsmlvalues");
        // markup, a line end and a character that XML text cannot hold
        String text = "caf\u00e9 <&>\r\n\u0007";
        attrs.put("description", text);
        attrs.put("jpegPhoto", photo);
        attrs.put("userPassword", "pw");
        LdapContext ctx = open();
        try {
            ctx.createSubcontext(dn, attrs).close();
            Attributes read = ctx.getAttributes(dn, new String[] { "description", "jpegPhoto", "userPassword" });
            assertEquals(text, read.get("description").get());
            assertArrayEquals(photo, (byte[]) read.get("jpegPhoto").get());
            assertArrayEquals("pw".getBytes(), (byte[]) read.get("userPassword").get());
            // attributes named in java.naming.ldap.attributes.binary come as bytes too
            LdapContext binary = open(gateway.getPort(), LocalDirectory.PASSWORD,
                    Map.of("java.naming.ldap.attributes.binary", "userPKCS12 description"));
            assertArrayEquals(text.getBytes("UTF-8"),
                    (byte[]) binary.getAttributes(dn, new String[] { "description" }).get("description").get());
        } finally {
            ctx.close();
            server.deleteSubtree(dn);
        }
    }

    @Test
    void searchScopesNamesAndReturnedAttributes() throws Exception {
        LdapContext ctx = open();
        try {
            // names are relative to the search base
            assertEquals(List.of(""), names(ctx, SearchControls.OBJECT_SCOPE));
            List<String> one = names(ctx, SearchControls.ONELEVEL_SCOPE);
            assertTrue(one.containsAll(List.of("uid=alice", "uid=bob", "uid=carol")) && !one.contains(""), one.toString());
            List<String> sub = names(ctx, SearchControls.SUBTREE_SCOPE);
            assertEquals(one.size() + 1, sub.size());
            assertTrue(sub.contains("") && sub.containsAll(one));

            SearchResult alice = ctx.search(PEOPLE, "(uid=alice)",
                    new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] { "mail" }, false, false)).next();
            assertEquals("uid=alice," + PEOPLE, alice.getNameInNamespace());
            assertEquals(1, alice.getAttributes().size());
            assertEquals("alice@example.com", alice.getAttributes().get("mail").get());
            // an empty list asks for no attributes, null for all user attributes
            assertEquals(0, ctx.getAttributes("uid=alice," + PEOPLE, new String[0]).size());
            assertTrue(ctx.getAttributes("uid=alice," + PEOPLE, null).size() > 5);
        } finally {
            ctx.close();
        }
    }

    static List<String> names(LdapContext ctx, int scope) throws NamingException {
        List<String> names = new ArrayList<>();
        NamingEnumeration<SearchResult> found = ctx.search(PEOPLE, "(objectClass=*)", new SearchControls(scope, 0, 0, null, false, false));
        while (found.hasMore()) names.add(found.next().getName());
        return names;
    }

    @Test
    void pagedSearchCarriesTheCookie() throws Exception {
        // as JNDIOps pages a search when the profile sets a page size: one entry a page here
        LdapContext ctx = open();
        LdapContext paged = ctx.newInstance(new Control[] { new PagedResultsControl(1, Control.NONCRITICAL) });
        try {
            List<String> all = new ArrayList<>();
            int pages = 0;
            byte[] cookie;
            do {
                NamingEnumeration<SearchResult> found = paged.search(PEOPLE, "(objectClass=*)",
                        new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, null, false, false));
                while (found.hasMore()) all.add(found.next().getName());
                pages++;
                PagedResultsResponseControl rc = assertInstanceOf(PagedResultsResponseControl.class, paged.getResponseControls()[0]);
                cookie = rc.getCookie();
                if (cookie != null) paged.setRequestControls(new Control[] { new PagedResultsControl(1, cookie, Control.NONCRITICAL) });
            } while (cookie != null);
            List<String> unpaged = names(ctx, SearchControls.ONELEVEL_SCOPE);
            assertEquals(new TreeSet<>(unpaged), new TreeSet<>(all));
            assertEquals(unpaged.size(), all.size());
            assertTrue(pages >= unpaged.size(), "pages: " + pages);
        } finally {
            paged.close();
            ctx.close();
        }
    }

    static Attributes person(String uid) {
        Attributes a = new BasicAttributes(true);
        a.put("objectClass", "inetOrgPerson");
        a.put("uid", uid);
        a.put("cn", uid);
        a.put("sn", uid);
        return a;
    }
}
