package lv.pods;

/**
 * Properties Dialog - credential type customization
 */

public class CredentialInfo {
    /**
     * All flags start false, so a new instance asks for no credential type.
     */
    public boolean passReq = false;
    public boolean sslReq = false;
    public boolean gssapiReq = false;
    public boolean clientReq = false;
}
