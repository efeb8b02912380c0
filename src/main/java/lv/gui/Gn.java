package lv.gui;

import lv.utils.Translate;

public class Gn {


	// Combos 

	/**
	 * Combo protocol name
	 */
	public static final int COMBO_PROTOCOL = 1;

	/**
	 * Combo access name
	 */
	public static final int COMBO_ACCESS = 2;

	/**
	 * Combo attribute name
	 */
	public static final int COMBO_ATTRIBUTES = 3;

	/**
	 * Combo look-and-feel name
	 */
	public static final int COMBO_LAF = 4;
	
	/**
	 * Combo log level name
	 */
	public static final int COMBO_LOG = 5;
	
	/**
	 * Combo root security level name
	 */
	public static final int COMBO_ROOT_SECURITY = 6;
	
	/**
	 * Combo security level name
	 */
	public static final int COMBO_CONFIG_SECURITY = 7;
	
	/**
	 * Combo last views selection
	 */
	public static final int COMBO_VIEWS = 8;
	
	// Text

	/**
	 * Text DSML code name.
	 */
	public static final int TEXT_DSML = 100;
	
	/**
	 * Text profile name.
	 */
	public static final int TEXT_PROFILE_NAME = 101;

	/**
	 * Text host name.
	 */
	public static final int TEXT_HOST = 102;

	/**
	 * Text base DN name.
	 */
	public static final int TEXT_BASEDN = 103;

	/**
	 * Text user DN name.
	 */
	public static final int TEXT_USERDN = 104;

	/**
	 * Text passwords name.
	 */
	public static final int TEXT_PASSWORD = 105;

	/**
	 * Text port name.
	 */
	public static final int TEXT_PORT = 106;

	/**
	 * Text timeout name
	 */
	public static final int TEXT_TIMEOUT = 107;
	
	/**
	 * Text pagesize name
	 */
	public static final int TEXT_PAGESIZE = 108;

	/**
	 * Recent connected profile name
	 */
	public static final int TEXT_RECENT = 109;
	
	/**
	 * Root user DN name
	 */
	public static final int TEXT_ROOT_USERDN = 110;

	/**
	 * Root password name
	 */
	public static final int TEXT_ROOT_PASSWORD = 111;
	/**
	 * Config user DN name
	 */
	public static final int TEXT_CONFIG_USERDN = 112;

	/**
	 * Config password name
	 */
	public static final int TEXT_CONFIG_PASSWORD = 113;

	/**
	 * Config DN name
	 */
	public static final int TEXT_CONFIG_DN = 114;
	
	

	// Lists
	
	/**
	 * Profile name list
	 */
	public static final int LIST_PROFILE_NAMES = 201;
	
	
	// Checkboxes

	/**
	 * Root DSE flag
	 */
	public static final int CHECK_ROOTDSE = 300;

	/**
	 * Append search results flag
	 */
	public static final int CHECK_APPEND = 301;

	/**
	 * Save search results flag
	 */
	public static final int CHECK_SAVE = 302;

	/**
	 * Read only flag
	 */
	public static final int CHECK_READ_ONLY = 303;
	
	/**
	 * Config DIT flag
	 */
	public static final int CHECK_CONFIG_DIT = 304;
	
	/**
	 * Error prompt flag
	 */
	public static final int CHECK_ERROR_PROMPT = 305;
	
	/**
	 * Discover the Config DITs flag
	 */
	public static final int CHECK_DISCOVER_DITS = 306;
	
	/**
	 * Port prompt flag
	 */
	public static final int CHECK_PORT_PROMPT = 307;
	
	/**
	 * TLS trace flag
	 */
	public static final int CHECK_TLS_TRACE = 308;
	
	/**
	 * Log file flag
	 */
	public static final int CHECK_LOG_FILE = 309;
	

	// Radio Buttons
	
	/**
	 * Reference ignore referrals
	 */
	public static final int RADIO_REF_IGNORE = 401;

	/**
	 * Reference follow referrals
	 */
	public static final int RADIO_REF_FOLLOW = 402;

	/**
	 * Dereference always
	 */
	public static final int RADIO_DEREF_ALWAYS = 403;

	/**
	 * Dereference never
	 */
	public static final int RADIO_DEREF_NEVER = 404;

	/**
	 * Dereference searching (aliases discovered during search)
	 */
	public static final int RADIO_DEREF_SEARCHING = 405;

	/**
	 * Dereference finding
	 */
	public static final int RADIO_DEREF_FINDING = 406;
	
	/**
	 * Sort order none
	 */
	public static final int RADIO_SORT_NONE = 407;
	
	/**
	 * Sort order ascending
	 */
	public static final int RADIO_SORT_ASCEND = 408;
	
	/**
	 * Sort order descending
	 */
	public static final int RADIO_SORT_DESCEND = 409;
	
	/**
	 * TLS check option
	 */
	public static final int RADIO_TLS_CHECK = 410;
	
	/**
	 * TLS any option
	 */
	public static final int RADIO_TLS_ANY = 411;
	
	/**
	 * TLS user truststore option
	 */
	public static final int RADIO_TLS_USER = 412;
	
	/**
	 * TLS keystore option
	 */
	public static final int RADIO_TLS_KS = 413;
	
	/**
	 * Attribute search User Attributes only
	 */
	public static final int RADIO_ATTR_USER = 414;
	
	/**
	 * Attribute search Operational Attributes only
	 */
	public static final int RADIO_ATTR_OPERATIONAL = 415;
	
	/**
	 * Attribute search User and Operational Attributes
	 */
	public static final int RADIO_ATTR_BOTH = 416;
	

	// Menu

	/**
	 * No menu selected
	 */
	public static final int MENU_NULL = 500;

	/**
	 * Menu File->Connect.
	 */
	public static final int MENU_FILE_CONNECT = 501;

	/**
	 * Menu File->Disconnect
	 */
	public static final int MENU_FILE_DISCONNECT = 502;

	/**
	 * Menu File->Print
	 */
	public static final int MENU_FILE_PRINT = 503;

	/**
	 * Menu File->Refresh
	 */
	public static final int MENU_FILE_REFRESH = 504;

	/**
	 * Menu File->New Window
	 */
	public static final int MENU_FILE_NEW_WINDOW = 505;

	/**
	 * Menu File->Close Window
	 */
	public static final int MENU_FILE_CLOSE_WINDOW = 506;

	/**
	 * Menu File->Exit
	 */
	public static final int MENU_FILE_EXIT = 507;

	/**
	 * Menu File->Recent
	 */
	public static final int MENU_FILE_RECENT = 508;

	/**
	 * Recent #1
	 */
	public static final int MENU_FILE_RECENT_1 = 600;
	
	/**
	 * Recent #2
	 */
	public static final int MENU_FILE_RECENT_2 = 601;
	
	/**
	 * Recent #3
	 */
	public static final int MENU_FILE_RECENT_3 = 602;
	
	/**
	 * Recent #4
	 */
	public static final int MENU_FILE_RECENT_4 = 603;
	
	/**
	 * Recent #5
	 */
	public static final int MENU_FILE_RECENT_5 = 604;
	
	/**
	 * Recent #6
	 */
	public static final int MENU_FILE_RECENT_6 = 605;

	/**
	 * Recent #7
	 */
	public static final int MENU_FILE_RECENT_7 = 606;

	/**
	 * Recent #8
	 */
	public static final int MENU_FILE_RECENT_8 = 607;

	/**
	 * Recent #9
	 */
	public static final int MENU_FILE_RECENT_9 = 608;

	/**
	 * Recent #10
	 */
	public static final int MENU_FILE_RECENT_10 = 609;


	/**
	 * Menu Edit->Paste Entry
	 */
	public static final int MENU_EDIT_PASTE_ENTRY = 511;

	/**
	 * Menu Edit->Copy Branch
	 */
	public static final int MENU_EDIT_COPY_BRANCH = 512;

	/**
	 * Menu Edit->Cut Branch
	 */
	public static final int MENU_EDIT_CUT_BRANCH = 513;

	/**
	 * Menu Edit->Delete Entry
	 */
	public static final int MENU_EDIT_DELETE_ENTRY = 514;

	/**
	 * Menu Edit->Delete Children
	 */
	public static final int MENU_EDIT_DELETE_CHILDREN = 515;

	/**
	 * Menu Edit->Child
	 */
	public static final int MENU_EDIT_CHILD = 516;

	/**
	 * Menu Edit->Paste Alias
	 */
	public static final int MENU_EDIT_PASTE_ALIAS = 517;

	/**
	 * Menu Edit->Paste Branch
	 */
	public static final int MENU_EDIT_PASTE_BRANCH = 518;

	/**
	 * Menu Edit->Rename
	 */
	public static final int MENU_EDIT_RENAME = 519;

	/**
	 * Menu Edit->Sibling
	 */
	public static final int MENU_EDIT_SIBLING = 520;


	/**
	 * Menu LDIF->Export Subtree to LDIF
	 */
	public static final int MENU_LDIF_EXPORT_SUBTREE = 531;

	/**
	 * Menu LDIF->Import LDIF File
	 */
	public static final int MENU_LDIF_IMPORT_FILE = 532;

	/**
	 * Menu LDIF->Export Selected Entry to LDIF
	 */
	public static final int MENU_LDIF_EXPORT_ENTRY = 533;

	/**
	 * Menu LDIF->View LDIF File
	 */
	public static final int MENU_LDIF_VIEW_FILE = 534;

	/**
	 * Menu Search->Delete Filter
	 */
	public static final int MENU_SEARCH_DELETE_FILTER = 541;

	/**
	 * Menu Search->Search Dialog
	 */
	public static final int MENU_SEARCH_DIALOG = 542;

	/**
	 * Menu Search->Return Attributes
	 */
	public static final int MENU_SEARCH_RETURN_ATTRIBUTES = 543;

	/**
	 * Menu Bookmark->Add or Edit Bookmark
	 */
	public static final int MENU_BOOKMARK_ADD = 551;

	/**
	 * Menu Bookmarks->Delete Bookmark
	 */
	public static final int MENU_BOOKMARK_DELETE = 552;

	/**
	 * Menu Bookmark->Edit bookmark
	 */
	public static final int MENU_BOOKMARK_EDIT = 553;


	/**
	 * Menu View->Toolbar
	 */
	public static final int MENU_VIEW_TOOLBAR = 561;

	/**
	 * Menu View->Searchbar
	 */
	public static final int MENU_VIEW_SEARCHBAR = 562;

	/**
	 * Menu View->Refresh
	 */
	public static final int MENU_VIEW_REFRESH = 563;

	/**
	 * Menu View->View Object
	 */
	public static final int MENU_VIEW_OBJECT = 564;


	/**
	 * Menu Options->Copy
	 */
	public static final int MENU_OPTIONS_COPY = 571;

	/**
	 * Menu Options->Preferences
	 */
	public static final int MENU_OPTIONS_PREFERENCE = 572;

	/**
	 * Menu Options->Dereference Aliases
	 */
	public static final int MENU_OPTIONS_DEREF_ALIAS = 573;

	/**
	 * Menu Options->Display User Attributes
	 */
	public static final int MENU_OPTIONS_USER_ATTRUBUTES = 574;

	/**
	 * Menu Options->Follow Referrals
	 */
	public static final int MENU_OPTIONS_REFERRALS = 575;


	/**
	 * Menu Certs->View Advanced
	 */
	public static final int MENU_CERT_ADVANCED = 581;

	/**
	 * Menu Certs->View Trusted
	 */
	public static final int MENU_CERT_TRUSTED = 582;

	/**
	 * Menu Certs->View Client
	 */
	public static final int MENU_CERT_CLIENT_CERTS = 583;

	/**
	 * Menu Certs->View All
	 */
	public static final int MENU_CERT_VIEW_ALL = 584;

	/**
	 * Menu Certs->Create CSR
	 */
	public static final int MENU_CERT_CREATE_CSR = 585;

	/**
	 * Menu Certs->Create Personal Certificate
	 */
	public static final int MENU_CERT_CREATE_PERSONAL_CERT = 586;

	/**
	 * Menu Certs->Create Self-Signed Certificate
	 */
	public static final int MENU_CERT_CREATE_SELF_SIGNED = 587;

	/**
	 * Menu Certs->View Security
	 */
	public static final int MENU_CERT_VIEW_SECURITY = 588;

	/**
	 * Menu Help->About
	 */
	public static final int MENU_HELP_ABOUT = 591;

	/**
	 * Menu Help->Contents
	 */
	public static final int MENU_HELP_CONTENTS = 592;

	/**
	 * Menu Help->Search
	 */
	public static final int MENU_HELP_SEARCH = 593;


	/**
	 * Tree name LDAP Profile
	 */
	public static String TREE_LDAP = Translate.get("LDAP Profile");

	/**
	 * Tree name GUI
	 */
	public static String TREE_GUI = Translate.get("GUI");

	/**
	 * Tree name General
	 */
	public static String TREE_APP = Translate.get("General");

	/**
	 * Tree name Debug
	 */
	public static String TREE_DEBUG = Translate.get("Debug");



	// CB GUI Items
	
	/**
	 * Text area scroll type
	 */
	public static final int GUI_TEXTAREA_SCROLL = 0;


	// ====  Message window options
	
	/**
	 * Warning message type
	 */
	public static final int MSG_WARNING = 0;
	
	/**
	 * Error message type
	 */
	public static final int MSG_ERROR = 1;
	
	/**
	 * Info message type (same value as Warning)
	 */
	public static final int MSG_INFO = 0;
	
	/**
	 * Question message type (same value as Warning)
	 */
	public static final int MSG_QUESTION = 0;

	
	/**
	 * Warning image
	 */
	public static final String ICON_WARNING_24 = "warning-3x.png";
	
	/**
	 * Error image
	 */
	public static final String ICON_ERROR_24 = "error-3x.png";
	
	/**
	 * Info image
	 */
	public static final String ICON_INFO_24 = "info-y-3x.png";
	
	/**
	 * Question image
	 */
	public static final String ICON_QUESTION_24 = "question-3x.png";
	

	/**
	 * Message Box Yes/No option
	 */
	public static final int MSG_YES_NO = 0;
	
	/**
	 * Message Box OK only option
	 */
	public static final int MSG_OK = 1;
	

	/**
	 * Message Box OK Cancel option
	 */
	public static final int MSG_OK_CANCEL = 0;

	
	
	// ==== images
	
	/**
	 * Icon Alias 24x24
	 */
	public static final String ICON_ALIAS_24 = "alias-3x.png";
	
	/**
	 * Alias Icon 
	 */
	public static final String ICON_ALIAS_16 = "alias-2x.png";
	
	/**
	 * Alias Icon Disabled 
	 */
	public static final String ICON_ALIAS_OFF_16 = "alias-off-2x.png";
	
	/**
	 * Back Icon 24x24
	 */
	public static final String ICON_BACK_24 = "chevron-left-3x.png";
	
	/**
	 * Back Icon 16x16
	 */
	public static final String ICON_BACK_16 = "chevron-left-2x.png";
	
	/**
	 * Bookmark Icon
	 */
	public static final String ICON_BOOKMARK_24 = "badge-3x.png";
	
	/**
	 * Bookmark Icon
	 */
	public static final String ICON_BOOKMARK_16 = "badge-2x.png";
	
	/**
	 * Bookmark Icon Disabled
	 */
	public static final String ICON_BOOKMARK_OFF_16 = "badge-off-2x.png";
	
	/**
	 * Blank Icon
	 */
	public static final String ICON_BLANK = "blank.gif";

	/**
	 * Copy Icon 24x24
	 */
	public static final String ICON_COPY_24 = "copy-3x.png";
	
	/**
	 * Copy Icon 16x16
	 */
	public static final String ICON_COPY_16 = "copy-2x.png";

	/**
	 * Copy Icon Disabled 16x16
	 */
	public static final String ICON_COPY_OFF_16 = "copy-2x.png";

	/**
	 * All Certs Icon 24x24
	 */
	public static final String ICON_CERTS_ALL_24 = "certificates-3x.png";
	
	/**
	 * Connect Icon 24x24
	 */
	public static final String ICON_CONNECT_24 = "link-intact-3x.png";
	

	/**
	 * Connect Recent Icon 24x24
	 */
	public static final String ICON_CONNECT_RECENT = "link-intact-green-3x.png";
	
	/**
	 * Connect Icon 16x16
	 */
	public static final String ICON_CONNECT_16 = "link-intact-2x.png";

	
	/**
	 * Connect Icon Disabled 16x16
	 */
	public static final String ICON_CONNECT_OFF_16 = "link-intact-rollover-2x.png";

	
	/**
	 * Child Icon 24x24
	 */
	public static final String ICON_CHILD_24 = "child-3x.png";
	
	/**
	 * Child Icon 16x16
	 */
	public static final String ICON_CHILD_16 = "child-2x.png";
	
	/**
	 * Child Icon Disabled 16x16
	 */
	public static final String ICON_CHILD_OFF_16 = "child-off-2x.png";
	
	/**
	 * Cut Icon 24x24
	 */
	public static final String ICON_CUT_24 = "cut-3x.png";
	
	/**
	 * Cut Icon 16x16
	 */
	public static final String ICON_CUT_16 = "cut-2x.png";
	
	/**
	 * Cut Icon Disabled 16x16
	 */
	public static final String ICON_CUT_OFF_16 = "cut-off-2x.png";

	/**
	 * Edit Icon 24x24
	 */
	public static final String ICON_EDIT_24 = "pencil-3x.png";
	
	/**
	 * Edit Icon 16x16
	 */
	public static final String ICON_EDIT_16 = "pencil-2x.png";
	
	/**
	 * Edit Icon Disabled 16x16
	 */
	public static final String ICON_EDIT_OFF_16 = "pencil-off-2x.png";
	
	/**
	 * Delete Icon 24x24.
	 */
	public static final String ICON_DELETE_24 = "delete-3x.png";

	/**
	 * Delete Icon 16x16.
	 */
	public static final String ICON_DELETE_16 = "delete-2x.png";
	
	/**
	 * Delete Icon Disabled 16x16.
	 */
	public static final String ICON_DELETE_OFF_16 = "delete-off-2x.png";

	/**
	 * Delete Children Icon 24x24.
	 */
	public static final String ICON_DELETE_CHILDREN_24 = "delete-children-3x.png";
	/**
	 * Delete Children Icon 16x16.
	 */
	public static final String ICON_DELETE_CHILDREN_16 = "delete-children-2x.png";

	/**
	 * Delete Children Icon Disabled 16x16.
	 */
	public static final String ICON_DELETE_CHILDREN_OFF_16 = "delete-children-off-2x.png";

	/**
	 * Disconnect Icon 24x24
	 */
	public static final String ICON_DISCONNECT_24 = "link-broken-3x.png";
	

	/**
	 * Disconnect Icon 16x16
	 */
	public static final String ICON_DISCONNECT_16 = "link-broken-2x.png";
	
	/**
	 * Disconnect Icon Disabled 16x16
	 */
	public static final String ICON_DISCONNECT_OFF_16 = "link-broken-off-2x.png";

	/**
	 * Filter Build Icon 16x16
	 */
	public static final String ICON_FILTER_BUILD_16 = "list-2x.png";

	/**
	 * Filter Join Icon 16x16
	 */
	public static final String ICON_FILTER_JOIN_16 = "layers-2x.png";

	/**
	 * Filter Text Icon 16x16
	 */
	public static final String ICON_FILTER_TEXT_16 = "document-2x.png";

	/**
	 * Goto Icon 24x24
	 */
	public static final String ICON_GOTO_24 = "chevron-right-3x.png";
	
	/**
	 * Goto Icon 16x16
	 */
	public static final String ICON_GOTO_16 = "chevron-right-2x.png";
	
	/**
	 * Help Icon 24x24
	 */
	public static final String ICON_HELP_24 = "question-mark-3x.png";
	
	/**
	 * Help Icon 16x16
	 */
	public static final String ICON_HELP_16 = "question-mark-2x.png";

	/**
	 * Trusted Keystore 24x24
	 */
	public static final String ICON_KEYSTORE_TRUSTED_24 = "key-green-3x.png";

	/**
	 * User Keystore 24x24
	 */
	public static final String ICON_KEYSTORE_USER_24 = "key-yellow-3x.png";


	
	/**
	 * LDIF Export Tree 24x24
	 */
	public static final String ICON_LDIF_EXPORT_TREE_24 = "arrow-circle-bottom-3x.png";
	
	/**
	 * LDIF Export Entry 24x24
	 */
	public static final String ICON_LDIF_EXPORT_ENTRY_24 = "arrow-bottom-3x.png";
	
	/**
	 * LDIF Import 24x24
	 */
	public static final String ICON_LDIF_IMPORT_24 = "arrow-circle-top-3x.png";

	/**
	 * LDIF View 24x24.
	 */
	public static final String ICON_LDIF_VIEW_24 = "eye-3x.png";
	
	/**
	 * Client Cert image  24x24
	 */
	public static final String ICON_KEYSTORE_CLIENT_24 = "certificate-3x.png";
	
 
	/**
	 * Paste Icon 24x24
	 */
	public static final String ICON_PASTE_24 = "paste-3x.png";
	
	/**
	 * Paste Icon 16x16
	 */
	public static final String ICON_PASTE_16 = "paste-2x.png";
	
	/**
	 * Paste Icon Disabled 16x16
	 */
	public static final String ICON_PASTE_OFF_16 = "paste-off-2x.png";


	/**
	 * PasteEntry Icon 24x24
	 */
	public static final String ICON_PASTE_ENTRY_24 = "paste-entry-3x.png";
	
	/**
	 * PasteEntry Icon 16x16
	 */
	public static final String ICON_PASTE_ENTRY_16 = "paste-entry-2x.png";
	
	/**
	 * PasteEntry Icon Disabled 16x16
	 */
	public static final String ICON_PASTE_ENTRY_OFF_16 = "paste-entry-off-2x.png";

	/**
	 * PasteAlias Icon 24x24
	 */
	public static final String ICON_PASTE_ALIAS_24 = "paste-alias-3x.png";
	
	/**
	 * PasteAlias Icon 16x16
	 */
	public static final String ICON_PASTE_ALIAS_16 = "paste-alias-2x.png";
	
	/**
	 * PasteAlias Icon Disabled 16x16
	 */
	public static final String ICON_PASTE_ALIAS_OFF_16 = "paste-alias-off-2x.png";

	/**
	 * Pref Edit Icon 24x24.
	 */
	public static final String ICON_PREF_24 = "cog-3x.png";

	/**
	 * Pref Icon 16x16.
	 */
	public static final String ICON_PREF_16 = "cog-2x.png";
	
	/**
	 * Pref Icon Disabled 16x16.
	 */
	public static final String ICON_PREF_OFF_16 = "cog-off-2x.png";
	
	/**
	 * Print Icon 24x24
	 */
	public static final String ICON_PRINT_24 = "print-3x.png";
	
	/**
	 * Print Icon 16x16
	 */
	public static final String ICON_PRINT_16 = "print-2x.png";
	
	/**
	 * Print Icon Disabled 16x16
	 */
	public static final String ICON_PRINT_OFF_16 = "print-off-2x.png";

	/**
	 * Quit Icon
	 */
	public static final String ICON_QUIT_24 = "circle-x-red-3x.png";

	/**
	 * Referral Icon 24x24.
	 */
	public static final String ICON_REFERRAL_24 = "chevron-right-3x.png";
	
	/**
	 * Referral Icon 16x16.
	 */
	public static final String ICON_REFERRAL_16 = "chevron-right-2x.png";


	/**
	 * Refresh Icon 24x24.
	 */
	public static final String ICON_REFRESH_24 = "reload-3x.png";
	
	/**
	 * Refresh Icon 16x16.
	 */
	public static final String ICON_REFRESH_16 = "reload-2x.png";
	
	/**
	 * Refresh Icon Disabled 16x16.
	 */
	public static final String ICON_REFRESH_OFF_16 = "reload-off-2x.png";
	
	/**
	 * Rename Icon 24x24.
	 */
	public static final String ICON_RENAME_24 = "loop-circular-3x.png";
	
	/**
	 * Rename Icon 16x16.
	 */
	public static final String ICON_RENAME_16 = "loop-circular-2x.png";
	
	/**
	 * Rename Icon Disabled 16x16.
	 */
	public static final String ICON_RENAME_OFF_16 = "loop-circular-off-2x.png";

	/**
	 * Return Attribute Icon 24x24.
	 */
	public static final String ICON_RETURN_ATTRIBUTES_24 = "info-3x.png";
	
	/**
	 * Return Attribute Icon 16x16.
	 */
	public static final String ICON_RETURN_ATTRIBUTES_16 = "info-2x.png";
	
	/**
	 * Return Attribute Icon Disabled 16x16.
	 */
	public static final String ICON_RETURN_ATTRIBUTES_OFF_16 = "info-off-2x.png";

	/**
	 * Security View Icon 24x24.
	 */
	public static final String ICON_SECURITY_VIEW_24 = "eye-3x.png";

	/**
	 * Search Icon 24x24
	 */
	public static final String ICON_SEARCH_24 = "magnifying-glass-3x.png";

	/**
	 * Search Icon 16x16
	 */
	public static final String ICON_SEARCH_16 = "magnifying-glass-2x.png";

	/**
	 * Search Icon Disabled 16x16
	 */
	public static final String ICON_SEARCH_OFF_16 = "magnifying-glass-off-2x.png";

	/**
	 * Sibling Icon 24x24
	 */
	public static final String ICON_SIBLING_24 = "sibling-3x.png";
	
	/**
	 * Sibling Icon 16x16
	 */
	public static final String ICON_SIBLING_16 = "sibling-2x.png";
	
	/**
	 * Sibling Icon Disabled 16x16
	 */
	public static final String ICON_SIBLING_OFF_16 = "sibling-off-2x.png";

	/**
	 * User Attributes Icon 24x24.
	 */
	public static final String ICON_USER_ATTR_24 = "attributes-3x.png";
	
	/**
	 * User Attributes Icon 16x16.
	 */
	public static final String ICON_USER_ATTR_16 = "attributes-2x.png";
	

	/**
	 * View Object Icon 24x24
	 */
	public static final String ICON_VIEW_OBJECT_24 = "eye-blue-3x.png";

	/**
	 * Close Window Icon 24x24
	 */
	public static final String ICON_WINDOW_CLOSE_24 = "window-close-3x.png";
	
	/**
	 * Open Window Icon 24x24
	 */
	public static final String ICON_WINDOW_OPEN_24 = "window-open-3x.png";
	
	/**
	 * Tree open node 16x16
	 */
	public static final String ICON_TREE_OPEN_16 = "file-s-open-2x.png";
	
	/**
	 * Tree closed node 16x16
	 */
	public static final String ICON_TREE_CLOSED_16 = "file-s-closed-2x.png";
	
	/**
	 * Tree leaf 16x16
	 */
	public static final String IMAGE_TREE_LEAF_16 = "file-s-open-2x.png";
	
	/**
	 * Static line drawing type group
	 */
	public static final int GROUP_LINE = 0;
	
	/**
	 * Static line drawing type join
	 */
	public static final int JOIN_LINE = 1;
	
	/**
	 * Static line drawing type normal
	 */
	public static final int NORMAL_LINE = 2;

	
	// Tooltips
	
	/*
	 * Bookmark add or modify
	 */
	public static final String BOOKMARK_ADD = Translate.get("Add or Edit Bookmark");

	/*
	 * Bookmark delete
	 */
	public static final String BOOKMARK_DELETE = Translate.get("Delete Bookmark");

	/*
	 * Text cut entry tooltip
	 */
	public static final String CUT_ENTRY = Translate.get("Cut (Entry or Branch)");
	/*
	 * Text copy entry tooltip
	 */
	public static final String COPY_ENTRY = Translate.get("Copy (Entry or Branch)");

	/*
	 * Text delete entry tooltip
	 */
	public static final String DELETE_ENTRY = Translate.get("Delete (Entry or Branch)");

	/*
	 * Text delete children tooltip
	 */
	public static final String DELETE_CHILDREN = Translate.get("Delete Children");

	/*
	 * Text export entry tooltip
	 */
	public static final String EXPORT_ENTRY = Translate.get("Export Selected Entry as LDIF");

	/*
	 * Text export tree tooltip
	 */
	public static final String EXPORT_TREE = Translate.get("Export Selected Tree as LDIF");

	/*
	 * Text new child tooltip
	 */
	public static final String NEW_CHILD = Translate.get("New Child Entry");

	/*
	 * Text new sibling tooltip
	 */
	public static final String NEW_SIBLING = Translate.get("New Sibling Entry");

	/* 
	 * <code>OPTIONS_ALIAS</code> options for dereferencing aliases
	 */
	public static final String OPTIONS_ALIAS = Translate.get("Alias Options");

	/* 
	 * <code>OPTIONS_ATTRIBUTES</code> options for displaying attributes
	 */
	public static final String OPTIONS_ATTRIBUTES = Translate.get("Attribute Options");

	/* 
	 * <code>OPTIONS_REFERRALS</code> options for handling referrals
	 */
	public static final String OPTIONS_REFERRALS = Translate.get("Referral Options");

	/**
	 * Text Paste Alias
	 */
	public static final String PASTE_ALIAS = Translate.get("Paste Alias");
	
	/**
	 * Text Paste Branch
	 */
	public static final String PASTE_BRANCH = Translate.get("Paste Branch");

	/**
	 * PASTE_ENTRY
	 */
	public static final String PASTE_ENTRY = Translate.get("Paste Entry"); 

	/**
	 * Quick Search string
	 */
	public static final String QUICK_SEARCH = Translate.get("Quick Search");

	/**
	 * Quick Search Tip
	 */	
	public static final String QUICK_SEARCH_TOOLTIP = Translate.get("Click to perform the search.");

	/**
	 * REFRESH_ENTRY String
	 */
	public static final String REFRESH_ENTRY = Translate.get("Refresh Entry");

	/**
	 * Rename string
	 */
	public static final String RENAME_ENTRY = Translate.get("Rename Entry");

	/**
	 * Search string
	 */
	public static final String SEARCH = Translate.get("Search");



	// HTML helper pages

	/** 
	 * add help page
	 */
	public static final String HTML_ADD = "add";

	/** 
	 * attributes help page
	 */
	public static final String HTML_ATTRIBUTES = "attributes";

	/** 
	 * naming help page
	 */
	public static final String HTML_NAMING = "naming";

	
	/**
	 * Second parsing separator.
	 */
	public static final char SECOND_SEPARATOR = '~';
	
}
