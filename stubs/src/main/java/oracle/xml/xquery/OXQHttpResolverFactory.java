/*
 * Stand-in for the XQuery engine's http resolver factory: Saxon reads http: URIs itself; see
 * OXQEntityResolver and README.md.
 */
package oracle.xml.xquery;

public class OXQHttpResolverFactory extends OXQEntityResolverFactory {
}
