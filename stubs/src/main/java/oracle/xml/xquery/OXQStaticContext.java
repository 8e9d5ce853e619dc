/*
 * Stand-in for the XQuery engine's static context extensions: a Saxon XQJ static context that also
 * holds variable declarations; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import com.saxonica.xqj.SaxonXQStaticContext;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class OXQStaticContext extends SaxonXQStaticContext {

  /** How Saxon names the variable of an unresolved reference (XPST0008). */
  private static final Pattern UNDECLARED = Pattern.compile("\\$(\\S+)");

  private final Set<QName> variables = new LinkedHashSet<QName>();

  OXQStaticContext(XQStaticContext context) {
    super((SaxonXQStaticContext) context);
    if (context instanceof OXQStaticContext) {
      variables.addAll(((OXQStaticContext) context).variables);
    }
  }

  /**
   * Declares an external variable that queries prepared with this context may use without
   * declaring it; OXQConstants.ANY_NAME stands for every name. The type is item()*.
   */
  public void declareVariable(QName name, XQSequenceType type) throws XQException {
    // The type argument is ignored here, unlike the engine's context, which declares the variable
    // with that type.
    variables.add(name);
  }

  /**
   * Compiles a query. Under ANY_NAME, each variable that the query uses and does not declare
   * becomes an external variable.
   */
  XQueryExpression compile(String query) throws XQException {
    StaticQueryContext saxon = getSaxonStaticQueryContext();
    try {
      for (QName name : variables) {
        if (!name.equals(OXQConstants.ANY_NAME)) {
          declare(saxon, new StructuredQName("", name.getNamespaceURI(), name.getLocalPart()));
        }
      }
      if (!variables.contains(OXQConstants.ANY_NAME)) {
        return saxon.compileQuery(query);
      }
      Set<StructuredQName> implicit = new LinkedHashSet<StructuredQName>();
      while (true) {
        try {
          return saxon.compileQuery(query);
        } catch (XPathException e) {
          StructuredQName name = undeclared(saxon, e);
          if (name == null || !implicit.add(name)) {
            throw e;
          }
          declare(saxon, name);
        }
      }
    } catch (XPathException e) {
      throw OXQPreparedExpression.xqException(e);
    }
  }

  private static StructuredQName undeclared(StaticQueryContext saxon, XPathException e) {
    Matcher m = UNDECLARED.matcher(String.valueOf(e.getMessage()));
    if (!"XPST0008".equals(e.getErrorCodeLocalPart()) || !m.find()) {
      return null;
    }
    String lexical = m.group(1);
    int colon = lexical.indexOf(':');
    if (colon < 0) {
      return new StructuredQName("", "", lexical);
    }
    String uri = saxon.getNamespaceForPrefix(lexical.substring(0, colon));
    return uri == null ? null : new StructuredQName("", uri, lexical.substring(colon + 1));
  }

  private static void declare(StaticQueryContext saxon, StructuredQName name) throws XPathException {
    saxon.declareGlobalVariable(name, SequenceType.ANY_SEQUENCE, null, true);
  }
}
