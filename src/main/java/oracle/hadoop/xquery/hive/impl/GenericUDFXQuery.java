/*
 * Runs an XQuery, given as the first argument of a Hive function call, against the second argument
 * and converts the result for Hive. initialize checks for exactly two arguments and opens an
 * XQuery connection with deferred binding, a file base URI and HTTP-plus-file entity resolution.
 * It then builds a QueryArgument from the two argument inspectors and finally asks the subclass
 * for its result inspector through init. For each row, evaluate prepares the query text, binds and
 * runs it, hands the result sequence to convertResult and closes it. A dynamic error is logged
 * once per instance unless all errors are logged, and is then either rethrown or replaced by
 * getErrorResult, depending on system properties.
 */
package oracle.hadoop.xquery.hive.impl;

import java.io.File;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.xml.xquery.OXQCompositeResolverFactory;
import oracle.xml.xquery.OXQConnection;
import oracle.xml.xquery.OXQDataSource;
import oracle.xml.xquery.OXQFileResolverFactory;
import oracle.xml.xquery.OXQHttpResolverFactory;
import oracle.xml.xquery.OXQView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.util.StringUtils;

public abstract class GenericUDFXQuery<T> extends GenericUDF {
    
    /**
     * Shared logger; QueryArgument also writes its unused-binding warning here.
     */
    protected static Log LOG = LogFactory.getLog(GenericUDFXQuery.class.getName());
    
    /**
     * Created in initialize; transient, so it is rebuilt there rather than carried with the
     * serialized function.
     */
    protected transient XQConnection con;
    
    /**
     * Built in initialize from the argument inspectors and the connection above; evaluate needs
     * it, so initialize must run first.
     */
    protected transient QueryArgument query;
    
    /**
     * Reset in initialize and set after the first dynamic error is logged, so later rows stay
     * quiet unless LOG_ALL_ERRORS is set.
     */
    protected boolean loggedFirstRuntimeError;
    
    /**
     * Called last in initialize, after con and query exist; returns the inspector describing
     * values of type T.
     */
    protected abstract ObjectInspector init() throws UDFArgumentException;
    
    /**
     * Receives an open result sequence that evaluate closes afterwards, so implementations must
     * not keep it.
     */
    protected abstract T convertResult(XQSequence s) throws XQException;
    
    /**
     * Value returned for a row whose query raised a dynamic error when RAISE_DYNAMIC_ERRORS is
     * false.
     */
    protected abstract T getErrorResult();
    
    protected abstract String getName();
    
    
    
    @Override
    public final ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        // Argument 0 is the query string and argument 1 the binding; any other count fails before
        // a connection is opened.
        if (args.length != 2)
            throw new UDFArgumentLengthException(Messages.error("OXHV0001", args.length, 2));

        try {
            con = createConnection();
            query = QueryArgument.initialize(args, 0, 1, con);
        } catch (XQException e) {
            throw new UDFArgumentException(e);
        }
        loggedFirstRuntimeError = false;
        return init();
    }
    
    
    @Override
    public T evaluate(DeferredObject[] args) throws HiveException {        
        try {
            // A NULL query or a compile error fails the row with HiveException even when dynamic
            // errors are not raised; prepare recompiles only when the text changes.
            query.prepare(args[0].get());
        } catch (XQException e) {
            throw new HiveException(e);
        }

        XQSequence res;

        try {
          // Binding and execution errors, and cast errors thrown by convertResult, all reach the
          // catch below.
          res = query.evaluate(args[1].get());
          try {
            return convertResult(res);
          } finally {
            // The sequence is closed on success and when convertResult throws.
            res.close();
          }
        } catch (XQException e) {
            // Logs the query text and bindings for the first dynamic error of this instance, or
            // for every error when LOG_ALL_ERRORS is set.
            if (!loggedFirstRuntimeError || SystemParameters.LOG_ALL_ERRORS) {
                // log the query and bindings
                String exceptionLog = indent(StringUtils.stringifyException(e));
                String queryLog = indent(query.getQuery());
                // Reads the binding argument again to render it for the log.
                String bindings = indent(query.getBindingsAsString(args[1].get()));
                
                LOG.error(Messages.error("OXHV0007", new Object[] { getName(), queryLog, bindings, exceptionLog }));
                loggedFirstRuntimeError = true;
            }
            // With RAISE_DYNAMIC_ERRORS off, the row gets getErrorResult instead of failing the
            // whole Hive query.
            if (SystemParameters.RAISE_DYNAMIC_ERRORS)
                throw new HiveException(e);
            else
                return getErrorResult();
        }
    }
    
    /**
     * Prefixes the text, and every line after an LF or CR LF, with eight spaces: "a\r\nb" becomes
     * "        a\n        b"; a null text prints as null.
     */
    public static String indent(String text) {
        if (text == null) text = "null";
        return "        "+text.replaceAll("\\r?\\n", "\n        ");
    }

    @Override
    public final String getDisplayString(String[] children) {
        return getDisplayString(children, getName());
    }

    /**
     * Example: name f with children {q, x} gives f(q, x); no children gives f().
     */
    public static String getDisplayString(String[] children, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("(");
        for (int i = 0; i < children.length; i++) {
            if (i != 0)
                sb.append(", ");
            sb.append(children[i]);
        }
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * Configures the static context before installing the entity resolver; the returned connection
     * is used both to compile queries and to build result converters.
     */
    public static XQConnection createConnection() throws XQException {
        OXQDataSource ds = new OXQDataSource();
        XQConnection c = ds.getConnection();
        configureStaticContext(c);
        OXQConnection oc = (OXQConnection)OXQView.getConnection(c);
        // Entities are resolved through a composite of an HTTP resolver and a file resolver, so
        // queries can load documents from either source.
        OXQCompositeResolverFactory crf = oc.createEntityResolverFactory(OXQCompositeResolverFactory.class);
        OXQFileResolverFactory frf = oc.createEntityResolverFactory(OXQFileResolverFactory.class);
        OXQHttpResolverFactory hrf = oc.createEntityResolverFactory(OXQHttpResolverFactory.class);
        crf.addResolver(hrf.createResolver());
        crf.addResolver(frf.createResolver());
        oc.setEntityResolver(crf.createResolver());
        return c;
    }
    
    private static void configureStaticContext(XQConnection c) throws XQException {
        XQStaticContext ctx = c.getStaticContext();
        // Deferred binding lets bound values be consumed when the query runs rather than being
        // materialized at bind time.
        ctx.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
        // A file in the working directory serves as the base URI, so relative URIs in queries
        // resolve against that directory.
        ctx.setBaseURI(new File("dummy").toURI().toString());
        c.setStaticContext(ctx);        
    }
}
