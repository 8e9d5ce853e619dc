/*
 * Stand-in for the XQuery engine's entity resolver. Saxon resolves the file: and http: URIs of
 * fn:doc and fn:unparsed-text itself, so a resolver only stands for that; see README.md.
 */
package oracle.xml.xquery;

public class OXQEntityResolver {
}
