/*
 * Appends to the text area one line per installed security provider, each followed by an "Algo"
 * line for every property key it holds; errors are only printed.
 */
package lv.jndi;

import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import javax.swing.JTextArea;

public class Algorithms {
	
public Algorithms(JTextArea t){
	try{
	    Provider[] p = Security.getProviders();
	    for(int i=0;i<p.length;i++) {
	      t.append("Provider"+p[i]+"\n");
	      Enumeration<Object> e = p[i].keys();
	      while(e.hasMoreElements()) {
	        t.append("Algo "+e.nextElement()+"\n");
	        }
	      }
	    }
	catch(Exception e){
		System.out.println(e);
		}
	}
}
