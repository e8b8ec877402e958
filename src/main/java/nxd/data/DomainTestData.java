/*
 * Carries a domain and category name and inherits the no-op sanitize.
 */
package nxd.data;

public class DomainTestData extends FirstData {
	public String	domain		= "";
	public String	category	= "";
}
