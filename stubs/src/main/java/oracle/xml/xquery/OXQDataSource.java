/*
 * Stand-in for the XQuery engine's data source (the engine itself may not be used here). It hands
 * all XQuery work on to Saxon-HE's XQJ implementation; see README.md.
 */
package oracle.xml.xquery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

import com.saxonica.xqj.SaxonXQConnection;
import com.saxonica.xqj.SaxonXQDataSource;
import com.saxonica.xqj.SaxonXQItem;

import net.sf.saxon.Configuration;

import oracle.xml.xquery.xqjimpl.OXQCItem;

/**
 * All connections share one Saxon Configuration, so that a node built on one connection can be
 * bound on another. Saxon's connection class cannot be extended, so each connection is a proxy
 * that adds the OXQConnection members and hands every other call on to Saxon's connection.
 */
public class OXQDataSource extends SaxonXQDataSource {

  private static final Configuration CONFIGURATION = new Configuration();

  static {
    // Errors reach the caller as exceptions, which the caller reports; Saxon prints none itself.
    CONFIGURATION.setErrorListener(new ErrorListener() {
      public void warning(TransformerException e) {
      }
      public void error(TransformerException e) {
      }
      public void fatalError(TransformerException e) {
      }
    });
  }

  public OXQDataSource() {
    super(CONFIGURATION);
  }

  @Override
  public XQConnection getConnection() {
    return (XQConnection) Proxy.newProxyInstance(OXQConnection.class.getClassLoader(),
        new Class<?>[] { OXQConnection.class },
        new Connection((SaxonXQConnection) super.getConnection()));
  }

  private static final class Connection implements InvocationHandler {
    private final SaxonXQConnection saxon;
    private OXQStaticContext staticContext;

    Connection(SaxonXQConnection saxon) {
      this.saxon = saxon;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if (name.equals("getStaticContext")) {
        return new OXQStaticContext(getContext());
      } else if (name.equals("setStaticContext")) {
        saxon.setStaticContext((XQStaticContext) args[0]);
        staticContext = new OXQStaticContext((XQStaticContext) args[0]);
        return null;
      } else if (name.equals("prepareExpression") && args[0] instanceof String) {
        OXQStaticContext context = args.length > 1 ? new OXQStaticContext((XQStaticContext) args[1]) : getContext();
        return new OXQPreparedExpression(saxon, (String) args[0], context);
      } else if (name.equals("createItemFromDocument") && args[0] instanceof XMLStreamReader) {
        return item(saxon.createItemFromDocument((XMLStreamReader) args[0], (XQItemType) args[1]));
      } else if (name.equals("createItemFromDocument") && args[0] instanceof OXQEntity) {
        return item(saxon.createItemFromDocument(((OXQEntity) args[0]).getInputStream(), null, (XQItemType) args[1]));
      } else if (name.equals("createEntityResolverFactory")) {
        return ((Class<?>) args[0]).newInstance();
      } else if (name.equals("setEntityResolver")) {
        // Saxon reads file: and http: URIs for fn:doc and fn:unparsed-text itself.
        return null;
      } else if (name.equals("createSerializationParameters")) {
        return new OXQSerializationParameters();
      } else if (name.equals("equals")) {
        return proxy == args[0];
      } else if (name.equals("hashCode")) {
        return System.identityHashCode(proxy);
      }
      try {
        return method.invoke(saxon, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    private OXQStaticContext getContext() throws XQException {
      if (staticContext == null) {
        staticContext = new OXQStaticContext(saxon.getStaticContext());
      }
      return staticContext;
    }

    private XQItem item(XQItem document) {
      return new OXQCItem(((SaxonXQItem) document).getSaxonItem(), saxon);
    }
  }
}
