/*
 * Stand-in for the XQuery engine's prepared expression extensions: a Saxon XQJ prepared
 * expression that tells what the query needs bound; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;

import com.saxonica.xqj.SaxonXQConnection;
import com.saxonica.xqj.SaxonXQPreparedExpression;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;

public class OXQPreparedExpression extends SaxonXQPreparedExpression {

  OXQPreparedExpression(SaxonXQConnection connection, String query, OXQStaticContext context)
      throws XQException {
    super(connection, context.compile(query), context, dynamicContext(connection));
  }

  private static DynamicQueryContext dynamicContext(SaxonXQConnection connection) {
    DynamicQueryContext context = new DynamicQueryContext(connection.getConfiguration());
    context.setApplyFunctionConversionRulesToExternalVariables(false);
    return context;
  }

  /** Whether the query reads the context item, which then has to be bound. */
  public boolean isContextItemUnbound() throws XQException {
    return getXQueryExpression().usesContextItem();
  }

  /** The external variables, declared or implicit, that the query uses and that are not bound. */
  public QName[] getAllUnboundAndUsedExternalVariables() throws XQException {
    List<QName> names = new ArrayList<QName>();
    for (Map.Entry<StructuredQName, GlobalParam> e
        : getXQueryExpression().getExecutable().getGlobalParameters().entrySet()) {
      StructuredQName name = e.getKey();
      if (e.getValue().iterateReferences().hasNext() && getDynamicContext().getParameter(name) == null) {
        names.add(new QName(name.getURI(), name.getLocalPart()));
      }
    }
    return names.toArray(new QName[names.size()]);
  }
}
