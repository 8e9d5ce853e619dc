/*
 * Stand-in for the XQuery engine's view of XQJ objects as its own extended types; see
 * OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataFactory;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQStaticContext;

public final class OXQView {

  private OXQView() {
  }

  public static OXQConnection getConnection(XQConnection connection) {
    return (OXQConnection) connection;
  }

  public static OXQPreparedExpression getPreparedExpression(XQPreparedExpression expression) {
    return (OXQPreparedExpression) expression;
  }

  public static OXQStaticContext getStaticContext(XQStaticContext context) {
    return (OXQStaticContext) context;
  }

  public static OXQDataFactory getDataFactory(XQDataFactory factory) {
    return (OXQDataFactory) factory;
  }
}
