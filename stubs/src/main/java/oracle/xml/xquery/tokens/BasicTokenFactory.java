/*
 * Stand-in for the XQuery engine's token factory; see README.md.
 */
package oracle.xml.xquery.tokens;

public final class BasicTokenFactory {

  public static final BasicTokenFactory INSTANCE = new BasicTokenFactory();

  private BasicTokenFactory() {
  }

  public NamespaceToken createNamespace(String prefix, String uri) {
    return new NamespaceToken(prefix, uri);
  }
}
