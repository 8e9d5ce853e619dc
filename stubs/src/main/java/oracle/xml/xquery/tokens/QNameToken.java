/*
 * Stand-in for the XQuery engine's resolved name token; see README.md.
 */
package oracle.xml.xquery.tokens;

import javax.xml.namespace.QName;

public final class QNameToken {

  private final QName name;

  public QNameToken(QName name) {
    this.name = name;
  }

  public QName asQName() {
    return name;
  }
}
