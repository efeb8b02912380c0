package lv;

/**
 * Defines the buildnumber of the code <br>
 */

public class BuildNumber {

    /*
     *   Build number.
     */

   public static String value = "LDAPviewer (build LV version 0.9.1.1 2018-06-14 11:42 EDT)";
   
}
