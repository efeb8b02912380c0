// A stand-in DSML gateway for tests and tries; it is not part of the program.
// It answers DSMLv2 batch requests (SOAP 1.1 over HTTP POST, urn:oasis:names:tc:DSML:2:0:core) on
// 127.0.0.1 by performing them on an LDAP server with the UnboundID LDAP SDK: searchRequest,
// addRequest, delRequest and modifyRequest, with the real results and LDAP result codes of that
// server. HTTP Basic credentials (bind DN and password) are used for an LDAP simple bind; without
// them the optional bind DN and password given at start-up are used, else the requests run
// anonymously. Any URL path is accepted as the service.
//
//   dsml.DsmlServer [<listen port> <LDAP host> <LDAP port> [<bind DN> <password>]]
// Without arguments it listens on 127.0.0.1:8389 in front of the local directory on
// 127.0.0.1:10389 (`mvn -q test-compile exec:java@dsml`); a DSMLv2 profile then uses host
// 127.0.0.1, port 8389 and any DSML Service name, e.g. "dsml".
package dsml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * Stand-in DSMLv2 gateway in front of an LDAP server, for tests and tries.
 */
public class DsmlServer {

	static final String DSML_NS = "urn:oasis:names:tc:DSML:2:0:core";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String ldapHost;
	private final int ldapPort;
	private final String bindDN;
	private final String password;

	/**
	 * @param listenPort HTTP port on 127.0.0.1 (0 picks a free one, see {@link #getPort()})
	 * @param ldapHost host of the LDAP server
	 * @param ldapPort port of the LDAP server
	 * @param bindDN DN to bind as when a request brings no credentials, or null
	 * @param password its password, or null
	 */
	public DsmlServer(int listenPort, String ldapHost, int ldapPort, String bindDN, String password)
			throws IOException {
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;
		this.bindDN = bindDN;
		this.password = password;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The HTTP port listened on. */
	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 0 && args.length != 3 && args.length != 5) {
			System.err.println("usage: dsml.DsmlServer [<listen port> <LDAP host> <LDAP port> [<bind DN> <password>]]");
			System.exit(2);
		}
		String[] a = (args.length == 0) ? new String[] { "8389", "127.0.0.1", "10389" } : args;
		DsmlServer server = new DsmlServer(Integer.parseInt(a[0]), a[1], Integer.parseInt(a[2]),
				a.length == 5 ? a[3] : null, a.length == 5 ? a[4] : null);
		server.start();
		System.out.println("DSML gateway on http://127.0.0.1:" + server.getPort() + "/ for ldap://"
				+ a[1] + ":" + a[2]);
	}

	// ---- HTTP and SOAP ---------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestMethod().equals("POST")) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			Document in;
			Element batch;
			try (InputStream body = ex.getRequestBody()) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				in = f.newDocumentBuilder().parse(body);
				Element soapBody = first(in.getDocumentElement(), SOAP_NS, "Body");
				batch = (soapBody == null) ? null : first(soapBody, DSML_NS, "batchRequest");
			} catch (Exception e) {
				reply(ex, 500, fault("Client", "Not XML: " + e.getMessage()));
				return;
			}
			if (batch == null) {
				reply(ex, 500, fault("Client", "No DSML batchRequest in a SOAP Body"));
				return;
			}
			reply(ex, 200, answer(batch, ex.getRequestHeaders().getFirst("Authorization")));
		} catch (Exception e) {
			reply(ex, 500, fault("Server", e.toString()));
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, Document doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.size());
		try (OutputStream os = ex.getResponseBody()) {
			out.writeTo(os);
		}
	}

	/** A new SOAP envelope; returns its Body element. */
	private static Element envelope() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element env = doc.createElementNS(SOAP_NS, "soap-env:Envelope");
		doc.appendChild(env);
		Element body = doc.createElementNS(SOAP_NS, "soap-env:Body");
		env.appendChild(body);
		return body;
	}

	private static Document fault(String code, String text) {
		try {
			Element body = envelope();
			Document doc = body.getOwnerDocument();
			Element fault = doc.createElementNS(SOAP_NS, "soap-env:Fault");
			body.appendChild(fault);
			Element fc = doc.createElement("faultcode");
			fc.setTextContent("soap-env:" + code);
			fault.appendChild(fc);
			Element fs = doc.createElement("faultstring");
			fs.setTextContent(text);
			fault.appendChild(fs);
			return doc;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- DSML batch ------------------------------------------------------------------------------

	/** Performs the requests of a batch, in order, and returns the SOAP reply. */
	private Document answer(Element batch, String authorization) throws Exception {
		Element body = envelope();
		Element responses = body.getOwnerDocument().createElementNS(DSML_NS, "batchResponse");
		responses.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD_NS);
		responses.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI_NS);
		body.appendChild(responses);
		if (!batch.getAttribute("requestID").isEmpty()) {
			responses.setAttribute("requestID", batch.getAttribute("requestID"));
		}

		String dn = bindDN;
		String pw = password;
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
			int colon = user.indexOf(':');
			dn = (colon < 0) ? user : user.substring(0, colon);
			pw = (colon < 0) ? "" : user.substring(colon + 1);
		}

		LDAPConnection conn;
		try {
			conn = new LDAPConnection(ldapHost, ldapPort);
		} catch (LDAPException e) {
			error(responses, null, "couldNotConnect", describe(e.toLDAPResult()));
			return body.getOwnerDocument();
		}
		try {
			if (dn != null && !dn.isEmpty()) {
				try {
					conn.bind(dn, pw);
				} catch (LDAPException e) {
					error(responses, null, "authenticationFailed", describe(e.toLDAPResult()));
					return body.getOwnerDocument();
				}
			}
			boolean resume = batch.getAttribute("onError").equals("resume");
			for (Element rq : children(batch)) {
				if (!perform(conn, rq, responses) && !resume) {
					break;
				}
			}
		} finally {
			conn.close();
		}
		return body.getOwnerDocument();
	}

	/**
	 * Performs one request and appends its response; false when that response is an errorResponse.
	 */
	private boolean perform(LDAPConnection conn, Element rq, Element responses) {
		String type = rq.getLocalName();
		String id = rq.getAttribute("requestID");
		try {
			switch (type) {
				case "searchRequest":
					search(conn, rq, child(responses, "searchResponse", id));
					return true;
				case "addRequest": {
					List<Attribute> attrs = new ArrayList<>();
					for (Element a : children(rq)) {
						if (a.getLocalName().equals("attr")) {
							attrs.add(new Attribute(a.getAttribute("name"), values(a)));
						}
					}
					AddRequest add = new AddRequest(dn(rq), attrs, controls(rq));
					result(child(responses, "addResponse", id), run(() -> conn.add(add)));
					return true;
				}
				case "delRequest": {
					DeleteRequest del = new DeleteRequest(dn(rq), controls(rq));
					result(child(responses, "delResponse", id), run(() -> conn.delete(del)));
					return true;
				}
				case "modifyRequest": {
					List<Modification> mods = new ArrayList<>();
					for (Element m : children(rq)) {
						if (m.getLocalName().equals("modification")) {
							mods.add(new Modification(operation(m.getAttribute("operation")),
									m.getAttribute("name"), values(m)));
						}
					}
					ModifyRequest mod = new ModifyRequest(dn(rq), mods, controls(rq));
					result(child(responses, "modifyResponse", id), run(() -> conn.modify(mod)));
					return true;
				}
				default:
					// DSMLv2 also defines modDNRequest, compareRequest, extendedRequest,
					// abandonRequest and authRequest, which a full gateway performs. This stub
					// answers them with an errorResponse of type notAttempted, and that stops the
					// batch unless onError is resume.
					error(responses, id, "notAttempted", type + " is not supported by this gateway");
					return false;
			}
		} catch (IllegalArgumentException | LDAPException e) {
			error(responses, id, "malformedRequest", type + ": " + e.getMessage());
			return false;
		} catch (RuntimeException e) {
			error(responses, id, "gatewayInternalError", type + ": " + e);
			return false;
		}
	}

	private interface Operation {
		LDAPResult run() throws LDAPException;
	}

	/** The result of an operation, failed ones included. */
	private static LDAPResult run(Operation op) {
		try {
			return op.run();
		} catch (LDAPException e) {
			return e.toLDAPResult();
		}
	}

	private static void search(LDAPConnection conn, Element rq, Element response) throws LDAPException {
		SearchScope scope;
		switch (rq.getAttribute("scope")) {
			case "baseObject":
				scope = SearchScope.BASE;
				break;
			case "singleLevel":
				scope = SearchScope.ONE;
				break;
			case "wholeSubtree":
				scope = SearchScope.SUB;
				break;
			default:
				throw new IllegalArgumentException("bad scope '" + rq.getAttribute("scope") + "'");
		}
		DereferencePolicy deref;
		switch (rq.getAttribute("derefAliases")) {
			case "neverDerefAliases":
				deref = DereferencePolicy.NEVER;
				break;
			case "derefInSearching":
				deref = DereferencePolicy.SEARCHING;
				break;
			case "derefFindingBaseObj":
				deref = DereferencePolicy.FINDING;
				break;
			case "derefAlways":
				deref = DereferencePolicy.ALWAYS;
				break;
			default:
				throw new IllegalArgumentException("bad derefAliases '" + rq.getAttribute("derefAliases") + "'");
		}
		Element filterElement = first(rq, DSML_NS, "filter");
		if (filterElement == null || children(filterElement).isEmpty()) {
			throw new IllegalArgumentException("no filter");
		}
		List<String> attrs = new ArrayList<>();
		Element list = first(rq, DSML_NS, "attributes");
		if (list != null) {
			for (Element a : children(list)) {
				attrs.add(a.getAttribute("name"));
			}
		}
		SearchRequest search = new SearchRequest(dn(rq), scope, deref, number(rq, "sizeLimit"),
				number(rq, "timeLimit"), rq.getAttribute("typesOnly").equals("true"),
				filter(children(filterElement).get(0)), attrs.toArray(new String[0]));
		search.setControls(controls(rq));

		SearchResult result;
		try {
			result = conn.search(search);
		} catch (LDAPSearchException e) {
			result = e.getSearchResult();
		}
		if (result.getSearchEntries() != null) {
			for (SearchResultEntry entry : result.getSearchEntries()) {
				Element e = child(response, "searchResultEntry", null);
				e.setAttribute("dn", entry.getDN());
				for (Attribute a : entry.getAttributes()) {
					Element attr = child(e, "attr", null);
					attr.setAttribute("name", a.getName());
					for (ASN1OctetString v : a.getRawValues()) {
						value(child(attr, "value", null), v.getValue());
					}
				}
			}
		}
		if (result.getSearchReferences() != null) {
			for (SearchResultReference ref : result.getSearchReferences()) {
				Element r = child(response, "searchResultReference", null);
				for (String url : ref.getReferralURLs()) {
					child(r, "ref", null).setTextContent(url);
				}
			}
		}
		result(child(response, "searchResultDone", null), result);
	}

	/** The UnboundID form of a DSML filter element. */
	private static Filter filter(Element f) {
		String name = f.getAttribute("name");
		switch (f.getLocalName()) {
			case "and":
			case "or": {
				List<Filter> parts = new ArrayList<>();
				for (Element c : children(f)) {
					parts.add(filter(c));
				}
				return f.getLocalName().equals("and") ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
			}
			case "not":
				return Filter.createNOTFilter(filter(children(f).get(0)));
			case "present":
				return Filter.createPresenceFilter(name);
			case "equalityMatch":
				return Filter.createEqualityFilter(name, bytes(first(f, DSML_NS, "value")));
			case "greaterOrEqual":
				return Filter.createGreaterOrEqualFilter(name, bytes(first(f, DSML_NS, "value")));
			case "lessOrEqual":
				return Filter.createLessOrEqualFilter(name, bytes(first(f, DSML_NS, "value")));
			case "approxMatch":
				return Filter.createApproximateMatchFilter(name, bytes(first(f, DSML_NS, "value")));
			case "substrings": {
				byte[] initial = null;
				byte[] fin = null;
				List<byte[]> any = new ArrayList<>();
				for (Element c : children(f)) {
					if (c.getLocalName().equals("initial")) {
						initial = bytes(c);
					} else if (c.getLocalName().equals("final")) {
						fin = bytes(c);
					} else if (c.getLocalName().equals("any")) {
						any.add(bytes(c));
					}
				}
				return Filter.createSubstringFilter(name, initial, any.toArray(new byte[0][]), fin);
			}
			case "extensibleMatch":
				return Filter.createExtensibleMatchFilter(name.isEmpty() ? null : name,
						f.getAttribute("matchingRule").isEmpty() ? null : f.getAttribute("matchingRule"),
						f.getAttribute("dnAttributes").equals("true"), bytes(first(f, DSML_NS, "value")));
			default:
				throw new IllegalArgumentException("unknown filter element " + f.getLocalName());
		}
	}

	private static ModificationType operation(String op) {
		switch (op) {
			case "add":
				return ModificationType.ADD;
			case "delete":
				return ModificationType.DELETE;
			case "replace":
				return ModificationType.REPLACE;
			default:
				throw new IllegalArgumentException("bad operation '" + op + "'");
		}
	}

	private static String dn(Element rq) {
		if (!rq.hasAttribute("dn")) {
			throw new IllegalArgumentException("no dn");
		}
		return rq.getAttribute("dn");
	}

	private static int number(Element rq, String attribute) {
		String s = rq.getAttribute(attribute);
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	/** The request controls of a DSML request. */
	private static Control[] controls(Element rq) {
		List<Control> list = new ArrayList<>();
		for (Element c : children(rq)) {
			if (c.getLocalName().equals("control")) {
				Element v = first(c, DSML_NS, "controlValue");
				list.add(new Control(c.getAttribute("type"), c.getAttribute("criticality").equals("true"),
						(v == null) ? null : new ASN1OctetString(bytes(v))));
			}
		}
		return list.toArray(new Control[0]);
	}

	/** Writes an LDAP result: controls, resultCode, errorMessage, referrals. */
	private static void result(Element response, LDAPResult r) {
		if (r.getMatchedDN() != null && !r.getMatchedDN().isEmpty()) {
			response.setAttribute("matchedDN", r.getMatchedDN());
		}
		for (Control c : r.getResponseControls()) {
			Element ctl = child(response, "control", null);
			ctl.setAttribute("type", c.getOID());
			ctl.setAttribute("criticality", Boolean.toString(c.isCritical()));
			if (c.hasValue()) {
				Element v = child(ctl, "controlValue", null);
				v.setAttributeNS(XSI_NS, "xsi:type", "xsd:base64Binary");
				v.setTextContent(Base64.getEncoder().encodeToString(c.getValue().getValue()));
			}
		}
		child(response, "resultCode", null).setAttribute("code", Integer.toString(r.getResultCode().intValue()));
		if (r.getDiagnosticMessage() != null) {
			child(response, "errorMessage", null).setTextContent(r.getDiagnosticMessage());
		}
		if (r.getReferralURLs() != null) {
			for (String url : r.getReferralURLs()) {
				child(response, "referral", null).setTextContent(url);
			}
		}
	}

	private static String describe(LDAPResult r) {
		return "LDAP result " + r.getResultCode().intValue() + " (" + r.getResultCode().getName() + ")"
				+ ((r.getDiagnosticMessage() == null) ? "" : ": " + r.getDiagnosticMessage());
	}

	private static void error(Element responses, String id, String type, String message) {
		Element e = child(responses, "errorResponse", id);
		e.setAttribute("type", type);
		child(e, "message", null).setTextContent(message);
	}

	// ---- XML helpers -----------------------------------------------------------------------------

	private static Element child(Element parent, String name, String requestID) {
		Element e = parent.getOwnerDocument().createElementNS(DSML_NS, name);
		if (requestID != null && !requestID.isEmpty()) {
			e.setAttribute("requestID", requestID);
		}
		parent.appendChild(e);
		return e;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element first(Element parent, String ns, String name) {
		for (Element e : children(parent)) {
			if (name.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI())) {
				return e;
			}
		}
		return null;
	}

	/** The value elements of an attr or modification element. */
	private static byte[][] values(Element parent) {
		List<byte[]> list = new ArrayList<>();
		for (Element v : children(parent)) {
			if (v.getLocalName().equals("value")) {
				list.add(bytes(v));
			}
		}
		return list.toArray(new byte[0][]);
	}

	/** The bytes of a DSML value: base64 when typed xsd:base64Binary, else the UTF-8 text. */
	private static byte[] bytes(Element v) {
		if (v == null) {
			throw new IllegalArgumentException("missing value");
		}
		if (v.getAttributeNS(XSI_NS, "type").endsWith("base64Binary")) {
			return Base64.getMimeDecoder().decode(v.getTextContent());
		}
		return v.getTextContent().getBytes(StandardCharsets.UTF_8);
	}

	/** Writes bytes as text when they are UTF-8 that XML can carry unchanged, else in base64. */
	private static void value(Element v, byte[] bytes) {
		String s;
		try {
			s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			s = null;
		}
		if (s != null && s.codePoints().allMatch(c -> c == 0x9 || c == 0xA || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000)) {
			v.setTextContent(s);
		} else {
			v.setAttributeNS(XSI_NS, "xsi:type", "xsd:base64Binary");
			v.setTextContent(Base64.getEncoder().encodeToString(bytes));
		}
	}
}
