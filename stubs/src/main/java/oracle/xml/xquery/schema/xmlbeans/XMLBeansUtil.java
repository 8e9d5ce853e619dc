/*
 * Stand-in for the XQuery engine's name checks, handed on to Saxon; see README.md.
 */
package oracle.xml.xquery.schema.xmlbeans;

import javax.xml.xquery.XQException;

import net.sf.saxon.om.NameChecker;

public final class XMLBeansUtil {

  private XMLBeansUtil() {
  }

  /** Throws unless name is an NCName (an XML name without a colon). */
  public static void validateNCName(String name) throws XQException {
    if (!NameChecker.isValidNCName(name)) {
      throw new XQException("Not a valid NCName: " + name);
    }
  }
}
