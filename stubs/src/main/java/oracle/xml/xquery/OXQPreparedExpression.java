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
import javax.xml.xquery.XQResultSequence;

import com.saxonica.xqj.SaxonXQConnection;
import com.saxonica.xqj.SaxonXQForwardSequence;
import com.saxonica.xqj.SaxonXQPreparedExpression;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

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

  @Override
  public XQResultSequence executeQuery() throws XQException {
    if (isClosed()) {
      throw new XQException("The XQJ object has been closed");
    }
    try {
      return new ResultSequence(
          new FocusTrackingIterator<>(getXQueryExpression().iterator(getDynamicContext())), this);
    } catch (XPathException e) {
      throw xqException(e);
    }
  }

  /** An XQJ exception for Saxon's error, which stays its cause. */
  static XQException xqException(XPathException e) {
    XQException x = new XQException(e.getMessage());
    x.initCause(e);
    return x;
  }

  /** Saxon's forward result sequence, but getLong() gives the whole xs:long, not its last byte. */
  private static class ResultSequence extends SaxonXQForwardSequence {
    private final FocusTrackingIterator<?> items;

    ResultSequence(FocusTrackingIterator<?> items, SaxonXQPreparedExpression expression) {
      super(items, expression);
      this.items = items;
    }

    @Override
    public long getLong() throws XQException {
      super.getLong(); // checks the position and that the item is a whole number in range
      try {
        return ((NumericValue) items.current()).longValue();
      } catch (XPathException e) {
        throw xqException(e);
      }
    }
  }
}
