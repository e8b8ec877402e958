/*
 * Adds nothing to ConfigWriter, so it behaves exactly like its parent.
 */
package app.handy;

public class ConfigFileWriter extends ConfigWriter {

}
