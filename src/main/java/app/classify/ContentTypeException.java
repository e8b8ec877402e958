/*
 * A checked exception whose message names the content type that was rejected.
 */
package app.classify;

/**
 * Thrown when a fetched page is not text; the page is then excluded.
 */
public class ContentTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContentTypeException(String contentType) {
        super("Not a text content type - " + contentType);
    }
}
