/*
 * Stand-in for the XQuery engine's constants; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import javax.xml.namespace.QName;

public final class OXQConstants {

  /** Declared as a variable, it lets a query use any variable it does not declare. */
  public static final QName ANY_NAME = new QName("*");

  private OXQConstants() {
  }
}
