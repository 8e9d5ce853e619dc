/*
 * Stand-in for the XQuery engine's entity resolver factories; see OXQEntityResolver and README.md.
 */
package oracle.xml.xquery;

public class OXQEntityResolverFactory {

  public OXQEntityResolver createResolver() {
    return new OXQEntityResolver();
  }
}
