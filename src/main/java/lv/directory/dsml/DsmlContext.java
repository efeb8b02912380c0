/*
 * Each supported operation builds a fresh SOAP envelope through newBatch and newRequest, fills in
 * one DSML request element, and posts it with send and exchange, which check the HTTP status, the
 * SOAP body and any errorResponse. send then returns the single response element to the operation.
 * result and failure turn its LDAP result code into the matching NamingException subclass, and
 * controls turns its controls into Control objects. The only state that changes after construction
 * is env, requestControls and responseControls; responseControls is overwritten by each search,
 * add, delete and modify. Derived contexts take a copy of env when they are made and share nothing
 * with their parent afterwards.
 */
package lv.directory.dsml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import lv.zendalia.DsmlParser;

/**
 * Directory context that speaks DSMLv2 to a DSML service: each operation is one request in a
 * batchRequest, sent as a SOAP 1.1 message by HTTP POST to {@code java.naming.provider.url}, and
 * read back from the batchResponse. HTTP keeps no session, so the environment (credentials,
 * binary attributes, referral and alias options) is read again for every request; simple
 * credentials travel as HTTP Basic authentication. It offers the operations the program performs
 * (search, read, add, delete, modify, paged-results controls and the environment); the others
 * throw OperationNotSupportedException.
 */
public class DsmlContext implements LdapContext {

	/**
	 * DSML_NS qualifies every element that child creates and is matched when the reply is read;
	 * SOAP_NS is used only for the envelope, the body and fault detection.
	 */
	static final String DSML_NS = "urn:oasis:names:tc:DSML:2:0:core";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	/**
	 * MANAGE_DSA_IT is added by newRequest when referrals are ignored; PAGED_RESULTS is the
	 * control type that controls() turns into a PagedResultsResponseControl.
	 */
	private static final String MANAGE_DSA_IT = "2.16.840.1.113730.3.4.2";
	private static final String PAGED_RESULTS = "1.2.840.113556.1.4.319";
	/**
	 * These environment keys are read again on every request, so a change made through
	 * addToEnvironment applies from the next operation on.
	 */
	private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
	private static final String DEREF_ALIASES = "java.naming.ldap.derefAliases";
	/** The profile's timeout in milliseconds, as UserProps gives it to the LDAP provider. */
	private static final String READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
	/**
	 * Indexed by the SearchControls scope constants OBJECT_SCOPE 0, ONELEVEL_SCOPE 1 and
	 * SUBTREE_SCOPE 2; a scope outside 0 to 2 has no entry here.
	 */
	private static final String[] SCOPES = { "baseObject", "singleLevel", "wholeSubtree" };
	/** Indexed by DirContext.ADD_ATTRIBUTE (1), REPLACE_ATTRIBUTE (2), REMOVE_ATTRIBUTE (3) less one. */
	private static final String[] OPERATIONS = { "add", "replace", "delete" };
	/** Attributes always returned as byte arrays, the same list as the JNDI LDAP provider's. */
	private static final Set<String> DEFAULT_BINARY = new HashSet<String>(Arrays.asList("userpassword", "javaserializeddata",
			"javaserializedobject", "jpegphoto", "audio", "thumbnailphoto", "thumbnaillogo",
			"usercertificate", "cacertificate", "certificaterevocationlist",
			"authorityrevocationlist", "crosscertificatepair", "photo", "personalsignature",
			"x500uniqueidentifier"));

	/**
	 * A private copy of the environment: addToEnvironment and removeFromEnvironment change only
	 * this context, and a derived context copies it when it is made.
	 */
	private final Hashtable<Object, Object> env;
	/** The DN this context is named by; "" for the initial context. */
	private final String contextDN;
	/** Controls sent with every request of this context. */
	private Control[] requestControls = null;
	/** Controls of the last response. */
	private Control[] responseControls = null;

	/**
	 * Opens a context on the DSML service. An empty batchRequest is sent first, so an unreachable
	 * service or rejected credentials fail here, as a connect and bind would.
	 * @param environment JNDI environment; {@code java.naming.provider.url} is the service URL
	 */
	DsmlContext(Hashtable<?, ?> environment) throws NamingException {
		// Copies the caller's table so that later environment changes never reach it.
		env = new Hashtable<Object, Object>(environment);
		contextDN = "";
		if (env.get(Context.PROVIDER_URL) == null) {
			throw new ConfigurationException("No DSML service URL in " + Context.PROVIDER_URL);
		}
		// The reply to the empty batch is discarded; only its failures matter, such as HTTP 401
		// becoming an AuthenticationException or an errorResponse becoming a NamingException.
		exchange(newBatch());
	}

	/** A context on the same service, for the entry dn and with the given request controls. */
	private DsmlContext(DsmlContext from, String dn, Control[] controls) {
		// The environment is copied, but the controls array is kept as given, so it is shared with
		// whoever passed it in.
		env = new Hashtable<Object, Object>(from.env);
		contextDN = dn;
		requestControls = controls;
	}

	// ---- operations the program performs -------------------------------------------------------

	@Override
	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons)
			throws NamingException {
		// The Name is flattened with toString and then resolved against this context's DN like any
		// string name.
		return search(name.toString(), filter, cons);
	}

	@Override
	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons)
			throws NamingException {
		// A null SearchControls means the JNDI defaults: one-level scope, no count or time limit,
		// and all attributes returned.
		SearchControls sc = (cons == null) ? new SearchControls() : cons;
		String base = resolve(name);
		Element rq = newRequest("searchRequest", base);
		rq.setAttribute("scope", SCOPES[sc.getSearchScope()]);
		rq.setAttribute("derefAliases", derefAliases());
		// A count limit of 0 means no limit both in JNDI and in the DSML sizeLimit, so it passes
		// through unchanged.
		rq.setAttribute("sizeLimit", Long.toString(sc.getCountLimit()));
		// JNDI gives milliseconds and DSML wants seconds; integer division makes 1500 ms into 1
		// and anything under 1000 ms into 0, which means no limit.
		rq.setAttribute("timeLimit", Integer.toString(sc.getTimeLimit() / 1000));
		DsmlFilter.append(child(rq, "filter"), filter);
		// A null list sends no attributes element, and the service then returns all user
		// attributes.
		String[] ids = sc.getReturningAttributes();
		if (ids != null) {
			Element list = child(rq, "attributes");
			// as with the LDAP provider, an empty list asks for no attributes at all
			for (String id : (ids.length == 0) ? new String[] { "1.1" } : ids) {
				child(list, "attribute").setAttribute("name", id);
			}
		}
		// send throws CommunicationException unless the first response in the batch is a
		// searchResponse.
		Element response = send(rq, "searchResponse");

		// The base is parsed once here so that each entry DN can be tested against it and named
		// relative to it.
		LdapName baseName = new LdapName(base);
		Set<String> binary = binaryAttributes();
		List<SearchResult> results = new ArrayList<>();
		NamingException failure = null;
		for (Element e : children(response)) {
			if (e.getLocalName().equals("searchResultEntry")) {
				results.add(searchResult(e, baseName, binary));
			} else if (e.getLocalName().equals("searchResultDone")) {
				// failure is null when the result code is 0; the controls come only from
				// searchResultDone, which is where a paged-results cookie is carried.
				failure = failure(e, base);
				responseControls = controls(e);
			}
			// searchResultReference elements name LDAP servers, which a DSML client cannot
			// reach; they are left out.
		}
		// an error with entries (size limit, time limit) comes after them, as with the LDAP provider
		if (failure != null && results.isEmpty()) {
			// With no entries the error is thrown at once; otherwise Results holds it back and
			// throws it after the last entry.
			throw failure;
		}
		return new Results(results, failure);
	}

	@Override
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		return getAttributes(name.toString(), attrIds);
	}

	@Override
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		// The arguments are object scope, no count limit, no time limit, attrIds, no returned
		// objects and no link dereferencing; a null attrIds asks for all attributes.
		NamingEnumeration<SearchResult> found = search(name, "(objectClass=*)",
				new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, attrIds, false, false));
		// as with the LDAP provider, a base search that finds nothing gives an empty set
		return found.hasMore() ? found.next().getAttributes() : new BasicAttributes(true);
	}

	@Override
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		return createSubcontext(name.toString(), attrs);
	}

	@Override
	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		// The name resolves to a full DN, and each JNDI attribute becomes one attr element
		// carrying all of its values.
		String dn = resolve(name);
		Element rq = newRequest("addRequest", dn);
		if (attrs != null) {
			for (NamingEnumeration<? extends Attribute> all = attrs.getAll(); all.hasMore();) {
				Attribute a = all.next();
				Element attr = child(rq, "attr");
				attr.setAttribute("name", a.getID());
				addValues(attr, a);
			}
		}
		// result throws on any nonzero result code; on success the new context is named by the
		// added DN and shares this context's request controls.
		result(send(rq, "addResponse"), dn);
		return new DsmlContext(this, dn, requestControls);
	}

	@Override
	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
		String dn = resolve(name);
		// A delRequest carries only the DN; a nonzero result such as 66 (not a leaf) surfaces as
		// ContextNotEmptyException through failure.
		result(send(newRequest("delRequest", dn), "delResponse"), dn);
	}

	@Override
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		modifyAttributes(name.toString(), mods);
	}

	@Override
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		String dn = resolve(name);
		Element rq = newRequest("modifyRequest", dn);
		// Modifications go in array order inside one modifyRequest, so the server applies them
		// together; an operation code outside 1 to 3 has no entry in OPERATIONS.
		for (ModificationItem m : mods) {
			Element mod = child(rq, "modification");
			mod.setAttribute("name", m.getAttribute().getID());
			mod.setAttribute("operation", OPERATIONS[m.getModificationOp() - 1]);
			// A delete with no values removes the whole attribute, and a replace with no values
			// clears it, as in LDAP.
			addValues(mod, m.getAttribute());
		}
		result(send(rq, "modifyResponse"), dn);
	}

	@Override
	public NameParser getNameParser(String name) {
		// The name is not used; every call returns the same parser object.
		return DsmlParser.parser;
	}

	@Override
	public LdapContext newInstance(Control[] requestControls) {
		// The copy keeps this context's DN and environment but carries the new controls; this
		// context's own controls are left as they were.
		return new DsmlContext(this, contextDN, requestControls);
	}

	@Override
	public void setRequestControls(Control[] requestControls) {
		// Read by newRequest, so the controls go out with every following request of this context.
		this.requestControls = requestControls;
	}

	@Override
	public Control[] getResponseControls() {
		// Null before any operation and after a response that carried no controls, because
		// controls() returns null for an empty list.
		return responseControls;
	}

	@Override
	public Object addToEnvironment(String propName, Object propVal) {
		// Returns the previous value, as a Hashtable put does; the change applies to the next
		// request.
		return env.put(propName, propVal);
	}

	@Override
	public Object removeFromEnvironment(String propName) {
		return env.remove(propName);
	}

	/** HTTP holds nothing open between requests, so there is nothing to release. */
	@Override
	public void close() {
	}

	@Override
	public String getNameInNamespace() {
		return contextDN;
	}

	// ---- DSML over SOAP/HTTP --------------------------------------------------------------------

	/** A name of this context as a DN. */
	private String resolve(String name) {
		// A plain string join, not a DN parse: with contextDN "o=x", "cn=a" becomes "cn=a,o=x",
		// and "" gives "o=x".
		if (name.isEmpty()) {
			return contextDN;
		}
		return contextDN.isEmpty() ? name : name + "," + contextDN;
	}

	/** A SOAP envelope holding an empty batchRequest; returns the batchRequest element. */
	private static Element newBatch() throws NamingException {
		// Each request gets its own new document, so nothing from an earlier request can leak into
		// a later batch.
		Document doc = builder().newDocument();
		Element envelope = doc.createElementNS(SOAP_NS, "soap-env:Envelope");
		doc.appendChild(envelope);
		Element body = doc.createElementNS(SOAP_NS, "soap-env:Body");
		envelope.appendChild(body);
		Element batch = doc.createElementNS(DSML_NS, "batchRequest");
		// The xsd and xsi prefixes are declared here so that the xsi:type="xsd:base64Binary"
		// attribute that setValue writes resolves inside the batch.
		batch.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD_NS);
		batch.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI_NS);
		body.appendChild(batch);
		return batch;
	}

	/**
	 * A request of the given type in a new batch, with the request controls of this context and,
	 * when referrals are ignored, ManageDsaIT so that referral objects come back as plain entries
	 * (as the LDAP provider does).
	 */
	private Element newRequest(String type, String dn) throws NamingException {
		// The request is the only child of its batch; send relies on this when it takes the batch
		// back through getParentNode.
		Element rq = child(newBatch(), type);
		rq.setAttribute("dn", dn);
		Object referral = env.get(Context.REFERRAL);
		// With REFERRAL unset or "ignore", ManageDsaIT is sent as non-critical; with "follow" or
		// "throw" it is left out.
		if (referral == null || referral.equals("ignore")) {
			Element control = child(rq, "control");
			control.setAttribute("type", MANAGE_DSA_IT);
			control.setAttribute("criticality", "false");
		}
		if (requestControls != null) {
			for (Control c : requestControls) {
				Element control = child(rq, "control");
				control.setAttribute("type", c.getID());
				control.setAttribute("criticality", Boolean.toString(c.isCritical()));
				// A control with an encoded value gets it as a byte array, which setValue always
				// writes in base64.
				if (c.getEncodedValue() != null) {
					setValue(child(control, "controlValue"), c.getEncodedValue());
				}
			}
		}
		return rq;
	}

	private String derefAliases() {
		// Maps the JNDI values never, searching and finding to their DSML names; an absent or
		// unrecognised value gives derefAlways, the JNDI default.
		Object a = env.get(DEREF_ALIASES);
		if ("never".equals(a)) {
			return "neverDerefAliases";
		} else if ("searching".equals(a)) {
			return "derefInSearching";
		} else if ("finding".equals(a)) {
			return "derefFindingBaseObj";
		}
		return "derefAlways";
	}

	/** Sends the batch holding the request and returns the response to it. */
	private Element send(Element request, String responseType) throws NamingException {
		// The request's parent is its batchRequest, and the whole envelope containing it is
		// posted.
		Element batchResponse = exchange((Element) request.getParentNode());
		List<Element> responses = children(batchResponse);
		// Each batch holds a single request, so only the first response child is checked; a wrong
		// or missing type means the reply does not match the request.
		if (responses.isEmpty() || !responses.get(0).getLocalName().equals(responseType)) {
			throw new CommunicationException("No " + responseType + " in the DSML batchResponse from "
					+ env.get(Context.PROVIDER_URL));
		}
		return responses.get(0);
	}

	/** Posts the batch and returns the batchResponse element of the reply. */
	private Element exchange(Element batch) throws NamingException {
		// The service URL is read on every exchange, so changing PROVIDER_URL through
		// addToEnvironment redirects the next request.
		String url = env.get(Context.PROVIDER_URL).toString();
		byte[] message = serialize(batch.getOwnerDocument());
		int status = 0;
		Document reply;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			// With no timeout set the value is 0, which HttpURLConnection treats as waiting
			// without limit; the one value is used for both connecting and reading.
			int timeout = (env.get(READ_TIMEOUT) == null) ? 0 : Integer.parseInt(env.get(READ_TIMEOUT).toString());
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header value is sent as a quoted string.
			http.setRequestProperty("SOAPAction", "\"#batchRequest\"");
			String auth = authorization();
			if (auth != null) {
				http.setRequestProperty("Authorization", auth);
			}
			// The stream is closed before getResponseCode, which then completes the request and
			// reads the status line.
			try (OutputStream out = http.getOutputStream()) {
				out.write(message);
			}
			status = http.getResponseCode();
			// A 401 is checked before the body is read, so a bad password reports as invalid
			// credentials even when the service returns no XML.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// worded as an LDAP invalid-credentials result, which is what the program looks for
				throw new AuthenticationException("[LDAP: error code 49 - HTTP " + status + " "
						+ http.getResponseMessage() + " from " + url + "]");
			}
			// Statuses of 400 and above are read from the error stream, which can still hold a
			// SOAP fault or a batchResponse; getErrorStream gives null when there is no body.
			InputStream in = (status < 400) ? http.getInputStream() : http.getErrorStream();
			if (in == null) {
				throw new CommunicationException("HTTP " + status + " " + http.getResponseMessage() + " from " + url);
			}
			try (InputStream body = in) {
				reply = builder().parse(body);
			}
		} catch (IOException e) {
			CommunicationException ce = new CommunicationException("DSML service " + url + ": " + e);
			ce.setRootCause(e);
			throw ce;
		} catch (SAXException e) {
			CommunicationException ce = new CommunicationException("Reply from " + url + " (HTTP " + status
					+ ") is not XML: " + e.getMessage());
			ce.setRootCause(e);
			throw ce;
		}

		// Body is looked up in the SOAP namespace; a reply without it leaves content empty and
		// falls to the CommunicationException below.
		Element body = first(reply.getDocumentElement(), SOAP_NS, "Body");
		List<Element> content = (body == null) ? new ArrayList<Element>() : children(body);
		// A SOAP Fault comes before the batchResponse check, so its faultstring is reported
		// instead of a bare "no batchResponse".
		if (!content.isEmpty() && SOAP_NS.equals(content.get(0).getNamespaceURI())
				&& content.get(0).getLocalName().equals("Fault")) {
			throw new NamingException("SOAP fault from " + url + ": " + text(content.get(0), "faultstring"));
		}
		if (content.isEmpty() || !DSML_NS.equals(content.get(0).getNamespaceURI())
				|| !content.get(0).getLocalName().equals("batchResponse")) {
			throw new CommunicationException("No DSML batchResponse in the reply from " + url + " (HTTP " + status + ")");
		}
		Element batchResponse = content.get(0);
		// Any errorResponse child aborts the whole exchange, even if other responses are present
		// in the batch.
		for (Element e : children(batchResponse)) {
			if (e.getLocalName().equals("errorResponse")) {
				throw errorResponse(e);
			}
		}
		return batchResponse;
	}

	/** HTTP Basic credentials for simple authentication, or null for anonymous access. */
	private String authorization() throws NamingException {
		// authorization is called before anything is written, so an unsupported method such as
		// "strong" fails without sending a request.
		Object method = env.get(Context.SECURITY_AUTHENTICATION);
		if (method == null || method.equals("none")) {
			return null;
		}
		if (!method.equals("simple")) {
			throw new AuthenticationNotSupportedException("DSML supports simple authentication only, not " + method);
		}
		Object dn = env.get(Context.SECURITY_PRINCIPAL);
		Object pw = env.get(Context.SECURITY_CREDENTIALS);
		// A missing principal or password counts as empty: principal "cn=a" with password "pw"
		// gives "cn=a:pw", UTF-8 encoded and then base64.
		String user = ((dn == null) ? "" : dn.toString()) + ":" + ((pw == null) ? "" : pw.toString());
		return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
	}

	/** The exception for a gateway errorResponse. */
	private static NamingException errorResponse(Element e) {
		String type = e.getAttribute("type");
		String message = text(e, "message");
		// Only these gateway error types get specific exceptions; any other type, such as
		// malformedRequest, becomes a plain NamingException.
		if (type.equals("authenticationFailed")) {
			// worded as an LDAP invalid-credentials result, which is what the program looks for
			return new AuthenticationException("[LDAP: error code 49 - " + message + "]");
		} else if (type.equals("couldNotConnect") || type.equals("connectionClosed")) {
			return new CommunicationException("DSML " + type + ": " + message);
		}
		return new NamingException("DSML errorResponse " + type + ": " + message);
	}

	/** Throws the exception for an unsuccessful LDAP result; keeps its response controls. */
	private void result(Element response, String dn) throws NamingException {
		// Controls are stored before a failure is thrown, so a caller that catches the exception
		// can still read them.
		responseControls = controls(response);
		NamingException e = failure(response, dn);
		if (e != null) {
			throw e;
		}
	}

	/**
	 * The exception the JNDI LDAP provider gives for the result code of an LDAP result, worded as
	 * its messages are ("[LDAP: error code 32 - ...]"), or null on success.
	 */
	private static NamingException failure(Element result, String dn) {
		// A missing resultCode element makes rc null, and the NullPointerException is caught
		// together with a non-numeric code.
		Element rc = first(result, DSML_NS, "resultCode");
		int code;
		try {
			code = Integer.parseInt(rc.getAttribute("code"));
		} catch (NullPointerException | NumberFormatException x) {
			return new NamingException("DSML " + result.getLocalName() + " for " + dn + " has no result code");
		}
		if (code == 0) {
			return null;
		}
		// The errorMessage element is preferred; without it the descr attribute, such as
		// "noSuchObject", is used as the text.
		String text = text(result, "errorMessage");
		if (text.isEmpty()) {
			text = rc.getAttribute("descr");
		}
		// For a referral (10) the referral URLs are appended to the text, so the caller sees where
		// the entry is held.
		if (code == 10) {
			for (Element r : children(result)) {
				if (r.getLocalName().equals("referral")) {
					text += " " + r.getTextContent().trim();
				}
			}
		}
		// For example, code 32 with descr "noSuchObject" gives "[LDAP: error code 32 -
		// noSuchObject]".
		String msg = "[LDAP: error code " + code + " - " + text + "]";
		NamingException e;
		// Codes not listed, such as 1 or 80, fall through to a plain NamingException carrying the
		// same message.
		switch (code) {
			case 3:
				e = new TimeLimitExceededException(msg);
				break;
			case 4:
				e = new SizeLimitExceededException(msg);
				break;
			case 7:
			case 8:
			case 13:
				e = new AuthenticationNotSupportedException(msg);
				break;
			case 10:
				e = new PartialResultException(msg);
				break;
			case 11:
				e = new LimitExceededException(msg);
				break;
			case 12:
			case 53:
				e = new OperationNotSupportedException(msg);
				break;
			case 16:
				e = new NoSuchAttributeException(msg);
				break;
			case 17:
				e = new InvalidAttributeIdentifierException(msg);
				break;
			case 18:
				e = new InvalidSearchFilterException(msg);
				break;
			case 19:
			case 21:
				e = new InvalidAttributeValueException(msg);
				break;
			case 20:
				e = new AttributeInUseException(msg);
				break;
			case 32:
				e = new NameNotFoundException(msg);
				break;
			case 34:
			case 64:
				e = new InvalidNameException(msg);
				break;
			case 48:
			case 49:
				e = new AuthenticationException(msg);
				break;
			case 50:
				e = new NoPermissionException(msg);
				break;
			case 51:
			case 52:
				e = new ServiceUnavailableException(msg);
				break;
			case 65:
			case 67:
			case 69:
				e = new SchemaViolationException(msg);
				break;
			case 66:
				e = new ContextNotEmptyException(msg);
				break;
			case 68:
				e = new NameAlreadyBoundException(msg);
				break;
			default:
				e = new NamingException(msg);
		}
		return e;
	}

	/** The controls of a response; a paged-results control becomes a PagedResultsResponseControl. */
	private static Control[] controls(Element response) throws NamingException {
		// Only control children are read; resultCode, errorMessage and entry data are skipped.
		List<Control> list = new ArrayList<>();
		for (Element c : children(response)) {
			if (!c.getLocalName().equals("control")) {
				continue;
			}
			String id = c.getAttribute("type");
			boolean critical = Boolean.parseBoolean(c.getAttribute("criticality"));
			Element v = first(c, DSML_NS, "controlValue");
			// With binary true, value() returns a byte array from both of its branches, so this
			// cast holds for any value element.
			Object value = (v == null) ? null : value(v, true);
			byte[] bytes = (value == null) ? null : (byte[]) value;
			// A paged-results control without a value falls back to a BasicControl, since its
			// cookie cannot be parsed.
			if (id.equals(PAGED_RESULTS) && bytes != null) {
				try {
					list.add(new PagedResultsResponseControl(id, critical, bytes));
				} catch (IOException e) {
					NamingException ne = new NamingException("Bad paged results control: " + e.getMessage());
					ne.setRootCause(e);
					throw ne;
				}
			} else {
				list.add(new BasicControl(id, critical, bytes));
			}
		}
		// Null rather than an empty array, which is what getResponseControls returns when a
		// response had no controls.
		return list.isEmpty() ? null : list.toArray(new Control[0]);
	}

	/**
	 * A search result named relative to the search base; an entry outside the base (reached
	 * through an alias) is named by an LDAP URL, as the LDAP provider does.
	 */
	private static SearchResult searchResult(Element entry, LdapName base, Set<String> binary)
			throws NamingException {
		String dn = entry.getAttribute("dn");
		Attributes attrs = new BasicAttributes(true);
		for (Element a : children(entry)) {
			if (!a.getLocalName().equals("attr")) {
				continue;
			}
			String id = a.getAttribute("name");
			// The attribute set ignores case, so repeated attr elements with the same name, such
			// as "CN" and "cn", merge into one Attribute.
			Attribute attr = attrs.get(id);
			if (attr == null) {
				attr = new BasicAttribute(id);
				attrs.put(attr);
			}
			String lc = id.toLowerCase(Locale.ENGLISH);
			// A value is binary if the name has the ;binary option, is in DEFAULT_BINARY, or is
			// listed in the environment; each test uses the lower-case name.
			boolean isBinary = lc.contains(";binary") || DEFAULT_BINARY.contains(lc) || binary.contains(lc);
			for (Element v : children(a)) {
				if (v.getLocalName().equals("value")) {
					attr.add(value(v, isBinary));
				}
			}
		}
		LdapName name = new LdapName(dn);
		SearchResult sr;
		// LdapName compares from the rightmost RDN: with base "o=x", the DN "cn=a,ou=b,o=x" gives
		// the relative name "cn=a,ou=b", and base "" keeps the whole DN.
		if (name.startsWith(base)) {
			sr = new SearchResult(name.getSuffix(base.size()).toString(), null, attrs, true);
		} else {
			// An entry outside the base is named by an ldap URL holding the URL-encoded DN, and is
			// marked as not relative.
			sr = new SearchResult("ldap:///" + URLEncoder.encode(dn, StandardCharsets.UTF_8), null, attrs, false);
		}
		// The full DN is always recorded, so callers can read the absolute name whichever form the
		// result name took.
		sr.setNameInNamespace(dn);
		return sr;
	}

	/** The attribute names of {@code java.naming.ldap.attributes.binary}, in lower case. */
	private Set<String> binaryAttributes() {
		Set<String> names = new HashSet<>();
		Object list = env.get(BINARY_ATTRIBUTES);
		if (list != null) {
			// The list is separated by white space; trimming first keeps leading spaces from
			// producing an empty first name.
			for (String n : list.toString().trim().split("\\s+")) {
				names.add(n.toLowerCase(Locale.ENGLISH));
			}
		}
		return names;
	}

	/**
	 * The value of a DSML value element: a byte array for a binary attribute, else a String (or
	 * the bytes, when a base64 value is not UTF-8 text).
	 */
	private static Object value(Element v, boolean binary) {
		String text = v.getTextContent();
		// The prefix is not checked, only the ending; the MIME decoder accepts the line breaks
		// that some services put into long base64 text.
		if (v.getAttributeNS(XSI_NS, "type").endsWith("base64Binary")) {
			byte[] bytes = Base64.getMimeDecoder().decode(text);
			// A non-binary attribute sent in base64 becomes a String when its bytes are valid
			// UTF-8; otherwise the raw bytes are returned.
			String s = binary ? null : utf8(bytes);
			return (s != null) ? s : bytes;
		}
		// A binary attribute sent as plain text is returned as the UTF-8 bytes of that text.
		return binary ? text.getBytes(StandardCharsets.UTF_8) : text;
	}

	/**
	 * Puts a value into a value element: a String as text, a byte array in base64. A String with
	 * characters that XML 1.0 text cannot hold goes as its UTF-8 bytes in base64.
	 */
	static void setValue(Element v, Object value) {
		String s = (value instanceof byte[]) ? null : String.valueOf(value);
		if (s == null || !isXmlText(s)) {
			byte[] bytes = (s == null) ? (byte[]) value : s.getBytes(StandardCharsets.UTF_8);
			v.setAttributeNS(XSI_NS, "xsi:type", "xsd:base64Binary");
			v.setTextContent(Base64.getEncoder().encodeToString(bytes));
		} else {
			v.setTextContent(s);
		}
	}

	/** Whether XML 1.0 text can hold every character of s. */
	private static boolean isXmlText(String s) {
		// Steps by code point so that a surrogate pair counts as one character above 0xFFFF; an
		// unpaired surrogate comes back as a value in D800 to DFFF and fails the test.
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			int c = s.codePointAt(i);
			if (!(c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000)) {
				return false;
			}
		}
		return true;
	}

	private static void addValues(Element parent, Attribute a) throws NamingException {
		// One value element per value, in the attribute's own order; an attribute with no values
		// gets none.
		for (NamingEnumeration<?> values = a.getAll(); values.hasMore();) {
			setValue(child(parent, "value"), values.next());
		}
	}

	/** The bytes as a String if they are valid UTF-8, else null. */
	static String utf8(byte[] bytes) {
		// A decoder from newDecoder reports malformed input instead of replacing it, which is what
		// lets invalid UTF-8 give null here.
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	private static Element child(Element parent, String name) {
		// Created unprefixed in DSML_NS, and appended at once, so callers can chain setAttribute
		// on the result.
		Element e = parent.getOwnerDocument().createElementNS(DSML_NS, name);
		parent.appendChild(e);
		return e;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		// Only element nodes are kept; the white space, text and comments between them are
		// dropped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element first(Element parent, String ns, String name) {
		for (Element e : children(parent)) {
			// A null namespace matches any namespace, which text() uses to find faultstring and
			// message wherever the service puts them.
			if (name.equals(e.getLocalName()) && (ns == null || ns.equals(e.getNamespaceURI()))) {
				return e;
			}
		}
		return null;
	}

	/** Text of the first child element of that local name (in any namespace), or "". */
	private static String text(Element parent, String name) {
		Element e = first(parent, null, name);
		return (e == null) ? "" : e.getTextContent().trim();
	}

	private static DocumentBuilder builder() throws NamingException {
		try {
			// A new namespace-aware factory on each call; without namespace awareness getLocalName
			// and getNamespaceURI would give null and every name check here would fail.
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			NamingException ne = new NamingException("XML parser: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	private static byte[] serialize(Document doc) throws NamingException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The identity transformer writes the whole envelope, and its default output encoding
			// is UTF-8, matching the Content-Type header.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			NamingException ne = new NamingException("XML output: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	/** Search results, then the error that ended the search, if any. */
	private static class Results implements NamingEnumeration<SearchResult> {
		private final Iterator<SearchResult> it;
		/**
		 * Not final: hasMore clears it after throwing it once.
		 */
		private NamingException failure;

		Results(List<SearchResult> results, NamingException failure) {
			it = results.iterator();
			this.failure = failure;
		}

		@Override
		public boolean hasMore() throws NamingException {
			// All entries are handed out first; the held-back error is thrown on the first hasMore
			// after the last entry and then cleared, so the next call returns false.
			if (it.hasNext()) {
				return true;
			}
			if (failure != null) {
				NamingException e = failure;
				failure = null;
				throw e;
			}
			return false;
		}

		@Override
		public SearchResult next() throws NamingException {
			// Going through hasMore means next also throws the held-back error at the end instead
			// of reporting the end of the list.
			if (!hasMore()) {
				throw new NoSuchElementException();
			}
			return it.next();
		}

		@Override
		public boolean hasMoreElements() {
			// Neither Enumeration method throws, so a caller using only them never sees the
			// held-back error.
			return it.hasNext();
		}

		@Override
		public SearchResult nextElement() {
			return it.next();
		}

		@Override
		public void close() {
		}
	}

	// ---- operations the program does not perform ------------------------------------------------

	private static OperationNotSupportedException unsupported(String operation) {
		// Returns rather than throws, so each caller writes throw and the compiler sees that the
		// method ends there.
		return new OperationNotSupportedException(operation + " is not supported by the DSML context");
	}

	@Override
	public Object lookup(Name name) throws NamingException {
		throw unsupported("lookup");
	}

	@Override
	public Object lookup(String name) throws NamingException {
		throw unsupported("lookup");
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
		throw unsupported("bind");
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
		throw unsupported("bind");
	}

	@Override
	public void rebind(Name name, Object obj) throws NamingException {
		throw unsupported("rebind");
	}

	@Override
	public void rebind(String name, Object obj) throws NamingException {
		throw unsupported("rebind");
	}

	@Override
	public void unbind(Name name) throws NamingException {
		throw unsupported("unbind");
	}

	@Override
	public void unbind(String name) throws NamingException {
		throw unsupported("unbind");
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
		throw unsupported("rename");
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
		throw unsupported("rename");
	}

	@Override
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw unsupported("list");
	}

	@Override
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw unsupported("list");
	}

	@Override
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		throw unsupported("listBindings");
	}

	@Override
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		throw unsupported("listBindings");
	}

	@Override
	public Context createSubcontext(Name name) throws NamingException {
		// A new entry needs its attributes, so only the forms that take Attributes are offered.
		throw unsupported("createSubcontext without attributes");
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		throw unsupported("createSubcontext without attributes");
	}

	@Override
	public Object lookupLink(Name name) throws NamingException {
		throw unsupported("lookupLink");
	}

	@Override
	public Object lookupLink(String name) throws NamingException {
		throw unsupported("lookupLink");
	}

	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		throw unsupported("getNameParser(Name)");
	}

	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		throw unsupported("composeName");
	}

	@Override
	public String composeName(String name, String prefix) throws NamingException {
		throw unsupported("composeName");
	}

	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		// The environment cannot be read back; the only access is through addToEnvironment and
		// removeFromEnvironment.
		throw unsupported("getEnvironment");
	}

	@Override
	public Attributes getAttributes(Name name) throws NamingException {
		// Callers name the attributes through getAttributes(name, attrIds), which also accepts
		// null to ask for all of them.
		throw unsupported("getAttributes without attribute list");
	}

	@Override
	public Attributes getAttributes(String name) throws NamingException {
		throw unsupported("getAttributes without attribute list");
	}

	@Override
	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
		// Changes are made only through the ModificationItem forms, which can mix add, replace and
		// delete in one request.
		throw unsupported("modifyAttributes with Attributes");
	}

	@Override
	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
		throw unsupported("modifyAttributes with Attributes");
	}

	@Override
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw unsupported("bind");
	}

	@Override
	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		throw unsupported("bind");
	}

	@Override
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw unsupported("rebind");
	}

	@Override
	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		throw unsupported("rebind");
	}

	@Override
	public DirContext getSchema(Name name) throws NamingException {
		throw unsupported("getSchema");
	}

	@Override
	public DirContext getSchema(String name) throws NamingException {
		throw unsupported("getSchema");
	}

	@Override
	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		throw unsupported("getSchemaClassDefinition");
	}

	@Override
	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		throw unsupported("getSchemaClassDefinition");
	}

	@Override
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes,
			String[] attributesToReturn) throws NamingException {
		// Searches take a filter string; matching attributes are not turned into a filter here.
		throw unsupported("search by attributes");
	}

	@Override
	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes,
			String[] attributesToReturn) throws NamingException {
		throw unsupported("search by attributes");
	}

	@Override
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes)
			throws NamingException {
		throw unsupported("search by attributes");
	}

	@Override
	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes)
			throws NamingException {
		throw unsupported("search by attributes");
	}

	@Override
	public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs,
			SearchControls cons) throws NamingException {
		throw unsupported("search with filter arguments");
	}

	@Override
	public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs,
			SearchControls cons) throws NamingException {
		throw unsupported("search with filter arguments");
	}

	@Override
	public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
		// No extended request can be sent, so StartTLS is not available through this context.
		throw unsupported("extendedOperation (StartTLS included)");
	}

	@Override
	public void reconnect(Control[] connCtls) throws NamingException {
		throw unsupported("reconnect");
	}

	@Override
	public Control[] getConnectControls() throws NamingException {
		throw unsupported("getConnectControls");
	}

	@Override
	public Control[] getRequestControls() throws NamingException {
		// Controls set through setRequestControls or newInstance cannot be read back through this
		// method.
		throw unsupported("getRequestControls");
	}
}
