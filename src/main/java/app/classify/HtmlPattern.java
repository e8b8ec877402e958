/*
 * Collects a page's HTML lines up to a length limit and hands the text to the shared HtmlAnalyzer
 * on request.
 */
package app.classify;

/**
 * The body HTML of one page, kept for the HTML pattern analyzer.
 */
public class HtmlPattern {

    private static final int maxLength = 20000;

    private final StringBuilder html = new StringBuilder();

    void feed(String htmlLine) {
        // The limit is checked before appending, so the last line added may push the length past
        // maxLength.
        if (html.length() < maxLength) {
            html.append(htmlLine).append('\n');
        }
    }

    /**
     * @return the category the page's HTML points to, or 0.
     */
    public int detectCategory() {
        // An empty page returns 0 without ever loading the analyzer.
        if (html.length() == 0) {
            return 0;
        }
        return HtmlAnalyzer.getInstance().detect(html.toString());
    }
}
