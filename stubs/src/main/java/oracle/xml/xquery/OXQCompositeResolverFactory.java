/*
 * Stand-in for the XQuery engine's composite resolver factory: Saxon resolves file: and http:
 * URIs itself, in that role; see OXQEntityResolver and README.md.
 */
package oracle.xml.xquery;

public class OXQCompositeResolverFactory extends OXQEntityResolverFactory {

  /**
   * The resolver is dropped here; the engine's composite factory would consult it.
   */
  public void addResolver(OXQEntityResolver resolver) {
  }
}
