/*
 * Stand-in for the XQuery engine's file resolver factory: Saxon reads file: URIs itself; see
 * OXQEntityResolver and README.md.
 */
package oracle.xml.xquery;

public class OXQFileResolverFactory extends OXQEntityResolverFactory {
}
