/*
 * Compiles the per-row XQuery text and binds the second function argument into it. initialize
 * picks one subclass for each accepted binding type, based on the argument inspectors. A string
 * binding is parsed as an XML document and becomes the context item, a void binding binds nothing,
 * and a struct of alternating name and value fields binds external variables by name. For each
 * row, prepare must be called before evaluate. prepare recompiles only when the query text differs
 * from the last one, closing the old expression and recording which external variables the new one
 * uses. evaluate then binds the row and runs the compiled expression, returning an open sequence
 * that the caller closes.
 */
package oracle.hadoop.xquery.hive.impl;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.xml.xquery.OXQConstants;
import oracle.xml.xquery.OXQView;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

public abstract class QueryArgument {

    /**
     * Compared with ObjectInspector.getTypeName to classify both arguments.
     */
    public static final String STRING_TYPE_NAME = "string";
    public static final String VOID_TYPE_NAME = "void";

    /**
     * Chosen when the binding argument's type is void; the query runs with nothing bound.
     */
    private static final class NullBindingQueryArgument extends QueryArgument {

        NullBindingQueryArgument(StringObjectInspector queryObjectInspector, XQConnection c) {
            super(queryObjectInspector, c);
        }

        @Override
        protected void bindQuery(Object input) {
            // nop
        }

        @Override
        protected String displayBinding(Object input) {
            // Shown in error logs in place of a binding.
            return "null";
        }

        @Override
        protected XQStaticContext initCtx(XQStaticContext ctx) {
            // nop
            return ctx;
        }
    }
    
    private static final class StringBindingQueryArgument extends QueryArgument {

        private StringObjectInspector bindingObjectInspector;

        StringBindingQueryArgument(StringObjectInspector queryObjectInspector, StringObjectInspector bindingObjectInspector, XQConnection c) {
            super(queryObjectInspector, c);
            this.bindingObjectInspector = bindingObjectInspector;
        }

        @Override
        protected void bindQuery(Object input) throws XQException {
            // The context item is bound only when the prepared expression reports it as unbound.
            if (OXQView.getPreparedExpression(lastExpr).isContextItemUnbound()) {
                // bind the context item

                if (input != null) {
                    // A non-null row is parsed as an XML document with no base URI or type, so
                    // malformed XML fails here with XQException.
                    String value = bindingObjectInspector.getPrimitiveJavaObject(input);
                    lastExpr.bindDocument(XQConstants.CONTEXT_ITEM, new StringReader(value), null, null);
                } else {
                    // A NULL binding makes the context item the empty sequence.
                    lastExpr.bindSequence(XQConstants.CONTEXT_ITEM, con.createSequence(Collections.emptyList().iterator()));
                }
            }
        }

        @Override
        protected String displayBinding(Object input) {
            // The raw XML text is what the error log shows as the binding.
            return bindingObjectInspector.getPrimitiveJavaObject(input);
        }

        @Override
        protected XQStaticContext initCtx(XQStaticContext ctx) {
            // nop
            return ctx;
        }
        
    }

    /**
     * Expects fields in pairs: each even position holds a variable name as a string, and the
     * following odd position holds its value.
     */
    private static final class StructBindingQueryArgument extends QueryArgument {

        private StructObjectInspector bindingObjectInspector;
        /**
         * Keeps the unused-binding warning to at most one per instance, naming the first unused
         * variable met.
         */
        private boolean warnedAboutUnusedBinding;
        
        StructBindingQueryArgument(StringObjectInspector queryObjectInspector, StructObjectInspector bindingObjectInspector, XQConnection c) {
            super(queryObjectInspector, c);
            this.bindingObjectInspector = bindingObjectInspector;
            this.warnedAboutUnusedBinding = false;
        }

        @Override
        protected void bindQuery(Object input) throws XQException {
            List<Object> allValues = bindingObjectInspector.getStructFieldsDataAsList(input);
            List<? extends StructField> allFields = bindingObjectInspector.getAllStructFieldRefs();

            // Steps two fields at a time; initialize rejected an odd field count, so i+1 is always
            // in range.
            for (int i=0; i<allFields.size(); i+=2) {
                StructField varNameField = allFields.get(i);
                StructField varValueField = allFields.get(i+1);

                StringObjectInspector varNameOI = (StringObjectInspector)varNameField.getFieldObjectInspector();
                PrimitiveObjectInspector varValueOI = (PrimitiveObjectInspector)varValueField.getFieldObjectInspector();
                
                // QName.valueOf accepts either a plain local name such as x or the
                // {namespace}local form.
                QName varName = QName.valueOf(varNameOI.getPrimitiveJavaObject(allValues.get(i)));
                // usedExternalVariables comes from the last prepareInternal, so prepare must have
                // run for this row's query.
                if (usedExternalVariables.contains(varName)) { // only bind used external variables
                    Object varValue = allValues.get(i+1);
                    // A NULL value binds the empty sequence, so the query sees $x as ().
                    if (varValue == null)
                        lastExpr.bindSequence(varName, con.createSequence(Collections.emptyList().iterator()));
                    else {
                        Object inputObject = varValueOI.getPrimitiveJavaObject(varValue);
                        // Non-null values are bound as their Java objects with no explicit XQuery
                        // type, leaving the type mapping to the XQJ implementation.
                        lastExpr.bindObject(varName, inputObject, null);
                    }
                } else if (!warnedAboutUnusedBinding) {
                    GenericUDFXQuery.LOG.warn(Messages.error("OXHV0008", varName));
                    warnedAboutUnusedBinding = true;
                }
            }
        }

        @Override
        protected String displayBinding(Object input) {
            StringBuilder sb = new StringBuilder();
            List<Object> allValues = bindingObjectInspector.getStructFieldsDataAsList(input);
            List<? extends StructField> allFields = bindingObjectInspector.getAllStructFieldRefs();

            sb.append("{\n");
            // Lists every pair, used or not; for a struct (x, 5) the result is a brace-enclosed
            // block containing the line "  $x := 5".
            for (int i=0; i<allFields.size(); i+=2) {
                StructField varNameField = allFields.get(i);
                StructField varValueField = allFields.get(i+1);

                StringObjectInspector varNameOI = (StringObjectInspector)varNameField.getFieldObjectInspector();
                PrimitiveObjectInspector varValueOI = (PrimitiveObjectInspector)varValueField.getFieldObjectInspector();

                QName varName = QName.valueOf(varNameOI.getPrimitiveJavaObject(allValues.get(i)));

                Object varValue = varValueOI.getPrimitiveJavaObject(allValues.get(i+1));
                sb.append("  $").append(varName).append(" := ").append(varValue).append("\n");
            }

            sb.append("}");
            return sb.toString();
        }
        
        @Override
        protected XQStaticContext initCtx(XQStaticContext ctx) throws XQException {
            OXQView.getStaticContext(ctx).declareVariable(OXQConstants.ANY_NAME, null); // allow external variables
            return ctx;
        }
        
    }
    
    /**
     * Reads the query text from the first function argument for each row.
     */
    StringObjectInspector queryObjectInspector;
    
    XQConnection con;
    
    /**
     * Text of lastExpr; prepare compares it to skip recompiling when consecutive rows carry the
     * same query.
     */
    String lastQuery;
    
    /**
     * Owned by this instance and closed before a replacement is compiled.
     */
    XQPreparedExpression lastExpr;
    
    Set<QName> usedExternalVariables; // used and unbound external variables
    
    private QueryArgument(StringObjectInspector queryObjectInspector, XQConnection c) {
        this.queryObjectInspector = queryObjectInspector;
        this.con = c;
    }
    
    /**
     * The query inspector must be a primitive string. The binding inspector then selects the
     * subclass. For example, a struct of (string, int, string, string) passes, (string, int, int)
     * fails with OXHV0004 for its odd field count, and (int, string) fails with OXHV0006 at field
     * 0. Any other primitive type or category ends with OXHV0003.
     */
    public static QueryArgument initialize(ObjectInspector[] args, int queryIndex, int bindingIndex, XQConnection c) throws UDFArgumentException,XQException {
        ObjectInspector queryObjectInspector = args[queryIndex];
        
        if (queryObjectInspector.getCategory() != ObjectInspector.Category.PRIMITIVE || !STRING_TYPE_NAME.equals(queryObjectInspector.getTypeName())) {
            throw new UDFArgumentTypeException(queryIndex, Messages.error("OXHV0002"));
        }
        
        StringObjectInspector queryStringObjectInspector = (StringObjectInspector)queryObjectInspector;
        ObjectInspector bindingObjectInspector = args[bindingIndex];

        if (bindingObjectInspector.getCategory() == ObjectInspector.Category.PRIMITIVE) {

            if (STRING_TYPE_NAME.equals(bindingObjectInspector.getTypeName()))
                return new StringBindingQueryArgument(queryStringObjectInspector, (StringObjectInspector)bindingObjectInspector, c);
            else if (VOID_TYPE_NAME.equals(bindingObjectInspector.getTypeName()))
                return new NullBindingQueryArgument(queryStringObjectInspector, c);

        } else if (bindingObjectInspector.getCategory() == ObjectInspector.Category.STRUCT) {

            StructObjectInspector bindingStructObjectInspector = (StructObjectInspector)bindingObjectInspector;
            List<? extends StructField> bindingStructFields = bindingStructObjectInspector.getAllStructFieldRefs();

            if (bindingStructFields.size() % 2 != 0)
                throw new UDFArgumentTypeException(bindingIndex, Messages.error("OXHV0004"));

            for (int i=0; i<bindingStructFields.size();  i++) {
                StructField fieldObjectInspector = bindingStructFields.get(i);
                ObjectInspector fieldValueOI = fieldObjectInspector.getFieldObjectInspector();

                // Values of every field, including names, must be primitive; field i is reported
                // as the failing index.
                if (fieldValueOI.getCategory() != ObjectInspector.Category.PRIMITIVE)
                    throw new UDFArgumentTypeException(bindingIndex, Messages.error("OXHV0005", i));

                if (i%2 == 0 && !STRING_TYPE_NAME.equals(fieldValueOI.getTypeName())) // only odd fields can be non-string
                    throw new UDFArgumentTypeException(bindingIndex, Messages.error("OXHV0006", i));
            }

            return new StructBindingQueryArgument(queryStringObjectInspector, bindingStructObjectInspector, c);
        }

        throw new UDFArgumentTypeException(bindingIndex, Messages.error("OXHV0003"));
    }

    protected abstract void bindQuery(Object bindingObject) throws XQException;

    protected abstract String displayBinding(Object bindingObject);

    protected abstract XQStaticContext initCtx(XQStaticContext ctx) throws XQException;

    public final void prepare(Object queryObject) throws XQException, HiveException {
        
        // A NULL query ends the row with HiveException, which GenericUDFXQuery does not turn into
        // an error result.
        if (queryObject == null)
            throw new HiveException(Messages.error("OXHV0012"));

        String query = queryObjectInspector.getPrimitiveJavaObject(queryObject);

        // lastQuery starts as null, so the first row always compiles; equal text reuses lastExpr
        // along with its variable set.
        if (!query.equals(lastQuery)) {
            prepareInternal(query);
        }
    }
    
    
    private void prepareInternal(String query) throws XQException {
        if (lastExpr != null)
            lastExpr.close();
        // Starts from the connection's static context, set up in createConnection, and lets the
        // subclass adjust it before compiling.
        XQStaticContext ctx = con.getStaticContext();
        ctx = initCtx(ctx);
        lastExpr = con.prepareExpression(query, ctx);
        // Set only after compilation succeeds, so a query that failed to compile is compiled again
        // on the next row.
        lastQuery = query;
        
        // A null result from the engine is treated as no used external variables, leaving the set
        // empty.
        QName[] ueVars = OXQView.getPreparedExpression(lastExpr).getAllUnboundAndUsedExternalVariables();
        usedExternalVariables = new HashSet<QName>();
        if (ueVars != null)
            for (int i=0; i<ueVars.length; i++)
                usedExternalVariables.add(ueVars[i]);
    }
    
    /**
     * The returned sequence belongs to the caller, which must close it.
     */
    public final XQSequence evaluate(Object bindingObject) throws XQException {
        
        bindQuery(bindingObject);
        return lastExpr.executeQuery();
    }
    
    public String getQuery() {
        return lastQuery;
    }

    /**
     * Text form of the binding, written into error logs by GenericUDFXQuery.
     */
    public String getBindingsAsString(Object bindingObject) {
        return displayBinding(bindingObject);
    }
    
}
