/*
 * Builds user-facing messages by looking up an id in the HiveMessages resource bundle and filling
 * its placeholders with MessageFormat.
 */
package oracle.hadoop.xquery.hive.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Messages {
    
    private Messages() {
    }
    
    /**
     * Example: id OXHV0001 with arguments 3 and 2 yields "[OXHV0001] " followed by the formatted
     * bundle text.
     */
    public static String error(String id, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(id).append("] ").append(get(id, args));
        return sb.toString();
    }
    
    /**
     * A missing id makes ResourceBundle.getString throw MissingResourceException.
     */
    public static String get(String id, Object... args) {
        String format = getBundle().getString(id);
        return MessageFormat.format(format, args);
    }
    
    private static ResourceBundle getBundle() {
        String name = "oracle.hadoop.xquery.hive.impl.HiveMessages";
        return ResourceBundle.getBundle(name);
    }
}
