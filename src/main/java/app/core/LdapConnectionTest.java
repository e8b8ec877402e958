/*
 * Stand-alone program that opens an LDAPS connection with simple authentication and runs a subtree
 * search for every entry under one fixed base. It prints each result between dashes; any failure
 * is printed as a stack trace and the context is closed afterwards.
 */
package app.core;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapConnectionTest {

	public static void main(String a[]) {
		new LdapConnectionTest().runLdapQuery();
		System.out.println("Test End.");
	}
	
	public void runLdapQuery() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldaps://ldap.google.com");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.REFERRAL, "ignore");
		env.put(Context.SECURITY_PROTOCOL, "ssl");

		// These JVM-wide properties are set before InitialDirContext is created, so the TLS
		// handshake of that connection can present the client key from this store.
		System.setProperty("javax.net.ssl.keyStore", "c:/imsi/gsuite-acmesoft-example.jks");
		System.setProperty("javax.net.ssl.keyStorePassword", "<keystore-password>");
		
		DirContext ctxt = null;
		try {
			ctxt = new InitialDirContext(env);
	
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration<SearchResult> results = ctxt.search(
					"dc=acmesoft,dc=example" , "objectClass=*", searchControls);
			
			while (results.hasMore()) {
				SearchResult sr = results.next();
				System.out.println("----------" + sr.toString() + "---------");
			}
		} catch (AuthenticationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the connection even when the search throws; a failure
			// while closing is dropped.
			if (ctxt != null) {
				try {
					ctxt.close();
				} catch (NamingException e) {
				}
			}
		}
	}
	
}
