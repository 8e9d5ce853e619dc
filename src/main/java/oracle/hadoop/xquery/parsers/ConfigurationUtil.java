package oracle.hadoop.xquery.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads values out of configuration properties.
 */
public final class ConfigurationUtil {

  private ConfigurationUtil() {
  }

  /**
   * Splits a list at each separator: "a,b" gives "a" and "b"; an empty string gives no values.
   */
  public static List<String> decode(String value, char separator) {
    List<String> values = new ArrayList<String>();
    if (value.isEmpty()) {
      return values;
    }
    int from = 0;
    // "a,,b" gives "a", "" and "b", and a trailing separator gives a last empty value.
    for (int at; (at = value.indexOf(separator, from)) >= 0; from = at + 1) {
      values.add(value.substring(from, at));
    }
    values.add(value.substring(from));
    return values;
  }
}
