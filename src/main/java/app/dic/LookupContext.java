/*
 * One mutable flag carried from DicCache into the dictionary call and read back after it; a new
 * one is made for each uncached lookup.
 */
package app.dic;

/**
 * State of one category lookup, made by DicCache. KomodiaDictionary sets dynamicClassification
 * when the service is still classifying the domain, so the answer is not cached.
 */
public class LookupContext {
	public boolean dynamicClassification = false;

	public LookupContext() {
	}
}
