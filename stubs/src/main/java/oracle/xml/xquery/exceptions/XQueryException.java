/*
 * Stand-in for the XQuery engine's exception type; see README.md.
 */
package oracle.xml.xquery.exceptions;

import javax.xml.xquery.XQException;

public class XQueryException extends XQException {

  public XQueryException(String message) {
    super(message);
  }
}
