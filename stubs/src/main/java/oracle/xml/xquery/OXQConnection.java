/*
 * Stand-in for the XQuery engine's connection extensions; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

public interface OXQConnection extends XQConnection, OXQDataFactory {

  <T> T createEntityResolverFactory(Class<T> factoryClass);

  void setEntityResolver(OXQEntityResolver resolver);

  OXQSerializationParameters createSerializationParameters() throws XQException;
}
