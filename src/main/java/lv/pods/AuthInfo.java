/*
 * Pairs a DN with a password held as a char array.
 */
package lv.pods;

/**
 * password reset
*/

public class AuthInfo {
    public String authDN = null;
    public char[] pw = null;
}
