/*
 * Stand-in for the XQuery engine's namespace context: prefix bindings that resolve qualified
 * names; see README.md.
 */
package oracle.xml.xquery.context;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.NamespaceToken;
import oracle.xml.xquery.tokens.QNameToken;

public final class NamespaceContext {

  private final NamespaceContext parent;
  private final Map<String, String> namespaces = new HashMap<String, String>();

  private NamespaceContext(NamespaceContext parent) {
    this.parent = parent;
  }

  /** A new context whose unknown prefixes are looked up in parent, which may be null. */
  public static NamespaceContext newInstance(NamespaceContext parent) {
    return new NamespaceContext(parent);
  }

  /** Binds a prefix; the prefix "" binds the default namespace. */
  public void addNamespace(NamespaceToken namespace) {
    namespaces.put(namespace.getPrefix(), namespace.getURI());
  }

  /**
   * Resolves "prefix:local" or "local". A name without a prefix takes the default namespace, or
   * none when no default is bound; an unbound prefix is an error.
   */
  public QNameToken resolveQName(String name) throws XQueryException {
    int colon = name.indexOf(':');
    String prefix = colon < 0 ? "" : name.substring(0, colon);
    String uri = lookup(prefix);
    if (uri == null && colon >= 0) {
      throw new XQueryException("Namespace prefix " + prefix + " is not declared: " + name);
    }
    return new QNameToken(new QName(uri == null ? "" : uri, name.substring(colon + 1), prefix));
  }

  private String lookup(String prefix) {
    String uri = namespaces.get(prefix);
    return uri != null || parent == null ? uri : parent.lookup(prefix);
  }
}
