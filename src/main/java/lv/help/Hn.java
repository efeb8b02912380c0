/*
 * Holds help page file names as string constants, plus one absolute web help location. The page
 * values are relative names, and a few add a "#" fragment that jumps to a section inside the page.
 */
package lv.help;

/**
 * Names of the help pages and the web help location.
 */
public class Hn {

	public static final String ATTRIBUTES_MISSING = "attributes-missing.html";
	public static final String ATTRIBUTES_NAMING = "attributes-naming.html";
	public static final String AUTH_INVALID = "auth-invalid.html";
	/**
	 * Constant names do not always match the file: BOOKMARK_ADD_EDIT points to bookmark-edit.html,
	 * EDIT_STRING to editor-bigstring.html and CERTS_VIEW to certs-viewer.html.
	 */
	public static final String BOOKMARK_ADD_EDIT = "bookmark-edit.html";
	public static final String BOOKMARK_DELETE = "bookmark-delete.html";
	public static final String CERTS_VIEW = "certs-viewer.html";
	public static final String CERT_DETAILS = "cert-details.html";
	/**
	 * Shares cert-import.html with CERT_IMPORT and differs only by its section fragment.
	 */
	public static final String CERT_SELECT = "cert-import.html#view-multiple-certs";
	public static final String ALIAS_SELECT = "alias-select.html";
	public static final String CERT_ACCEPT = "cert-accept.html";
	public static final String CERT_IMPORT = "cert-import.html";
	public static final String CHANGE_CLASS = "change-class.html";
	/**
	 * Same page as DIALOG_CONNECT, opened at its "new" section.
	 */
	public static final String CONNECTION_PROFILE = "connection-dialog.html#new";
	/**
	 * DESTINATION_EXISTS and DN_RENAME both point into menu-edit.html, at separate sections.
	 */
	public static final String DESTINATION_EXISTS = "menu-edit.html#paste-branch";
	public static final String DELETE_FILTER = "delete-filter.html";
	public static final String DN_RENAME = "menu-edit.html#rename";
	public static final String DIALOG_CONNECT = "connection-dialog.html";
	public static final String DIALOG_SEARCH = "search-dialog.html";
	public static final String DIALOG_PREFERENCES = "preferences.html";
	public static final String EDIT_PASSWORD = "editor-password.html";
	public static final String EDIT_BOOLEAN = "editor-boolean.html";
	public static final String EDIT_POSTAL = "editor-postal.html";
	public static final String EDIT_STRING = "editor-bigstring.html";
	public static final String EDIT_GENERAL_TIME = "editor-generaltime.html";
	public static final String EDIT_JPEG = "editor-jpeg.html";
	public static final String EDIT_AUDIO = "editor-audio.html";
	public static final String EDIT_REPL = "editor-replication.html";
	public static final String EDIT_ACL = "editor-acl.html";
	public static final String EDIT_GROUP = "editor-group.html";
	public static final String EDIT_TABLE = "editor-table.html";
	public static final String EDIT_BINARY = "editor-binary.html";
	public static final String EDIT_CERT = "editor-certs.html";
	public static final String LDIF_EXPORT = "ldif-export.html";
	public static final String LDIF_IMPORT = "ldif-import.html";
	public static final String LDIF_UPDATE = "ldif-update.html";
	public static final String KEYSTORE_TRUSTED = "keystore-trusted.html";
	public static final String KEYSTORE_CLIENT = "keystore-client.html";
	public static final String INDEX = "index.html";
	public static final String RETURN_ATTRIBUTES = "return-attributes.html";

	/**
	 * Unlike the other constants, this is a full web address rather than a page file name.
	 */
	public static final String LV_WEB_HELP = "http://www.ldapviewer.example/books/ldap/lv/help";


	}
