/*
 * Stand-in for the XQuery engine's namespace binding token; see README.md.
 */
package oracle.xml.xquery.tokens;

public final class NamespaceToken {

  private final String prefix;
  private final String uri;

  NamespaceToken(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getURI() {
    return uri;
  }
}
