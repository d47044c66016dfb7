package cn.galvivo.ui.handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web page a piece of rich text (a message or a reply that may hold a link) points to.
 */
public class RichTextHandler {

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

    /**
     * The first web address in the text, or null when there is none.
     */
    public static String parseUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * The page a rich text links to: its first web address, or null.
     */
    public static String parseRichText(String text) {
        return parseUrl(text);
    }
}
