/*
 * Base of these data classes, whose sanitize does nothing unless overridden.
 */
package nxd.data;

class FirstData {
	public void sanitize() {
	}
}
