/*
 * Implements the Hive function xml_query, which returns every item of a query result as an array
 * of strings. init compiles a helper expression that atomizes its $arg variable with data(),
 * creates an empty pool of Text objects, and declares the result as a list of writable strings.
 * convertResult binds each query result to $arg, runs the helper, and copies every atomic value
 * into a pooled Text, so init must run before the first conversion. The helper and the pool are
 * per-instance state shared by all calls.
 */
package oracle.hadoop.xquery.hive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQuery;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;

/**
 * Implementation for xml_query(query, bindings)
 */
@Description(
  name = "xml_query",
  value = "_FUNC_(query, bindings) - Returns the result of the query as a STRING array",
  extended = "Evaluates an XQuery expression with the specified bindings. " + 
      "The query argument must be a STRING and the bindings argument " + 
      "must be a STRING or a STRUCT. " +
      "If the bindings argument is a STRING, it is parsed as XML and " +
      "bound to the initial context item of the query. " +
      "For example:\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>hello</y><z/><y>world</y></x>\") FROM src LIMIT 1;\n" +
      "  [\"hello\", \"world\"]\n" + 
      "  \n" + 
      "If the bindings argument is a STRUCT, then it must have an " + 
      "even number of fields where each pair of fields represents a " +
      "variable binding (name, value) for the query. " +
      "The name fields must be of type STRING and the value " +
      "fields may be of any primitive type. " +
      "For example:\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\n" + 
      "      \"fn:parse-xml($data)/x/y[@id = $v]\", \n" + 
      "      struct(\n" + 
      "        \"data\", \"<x><y id='1'>hello</y><z/><y id='2'>world</y></x>\",\n" + 
      "        \"v\", 1\n" + 
      "      )\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  [\"hello\"]        \n" + 
      "  \n" +
      "The result of the query is converted to a sequence of atomic values " +
      "by internally calling the fn:data() function on each item. " +
      "The resulting sequence of atomic values is returned as a Hive array of STRING " + 
      "values. If the result of the query is empty, an empty array is returned. " +
      "Serialized XML may be returned by calling the fn:serialize() function: \n" +
      "  \n" + 
      "  > SELECT _FUNC_(\n" + 
      "      \"for $y in x/y \n" + 
      "       return serialize($y)\n" + 
      "      \", \n" + 
      "      \"<x><y>hello</y><z/><y>world</y></x>\"\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  [\"<y>hello</y>\",\"<y>world</y>\"]\n" + 
      "  \n" + 
      "The query argument should always be a constant value as it is only " +
      "read the first time the function is evaluated. " +
      "The initial query string is compiled and reused in all subsequent calls to improve performance. " +
      "If an error occurs while compiling the query, the function will raise an error. " +
      "If an error occurs while evaluating the query, the error will be logged (not raised) and " +
      "an empty array will be returned. For example:\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>hello</y></invalid\") FROM src LIMIT 1;\n" +
      "  []\n" + 
      "  \n" + 
      "The previous example returns an empty array because the input XML is invalid. "
      + "The XML parsing error will be written to the log.\n" + 
      "The function may also access XML and text files that have been added " +
      "to the distributed cache. " +
      "For example, assume that the file test.xml contains " + 
      "\"<x><y>hello</y><z/><y>world</y></x>\". " + 
      "The following example queries this document: \n" +
      "  \n" + 
      "  > ADD FILE test.xml;\n" +
      "  > SELECT _FUNC_(\"fn:doc('test.xml')/x/y\", NULL) FROM src LIMIT 1;\n" +
      "  [\"hello\",\"world\"]\n" +
      "  \n" + 
      "In the previous example, the fn:doc() function is used to access an XML document that was " +
      "added to the distributed cache. " +
      "To access plain text files, use the functions fn:unparsed-text() " + 
      "and fn:parsed-text-lines(). " + 
      "These functions may also access http resources (\"http://...\")\n" +
      "The query language is XQuery 1.0 (XPath 2.0), including the XQuery Update Facility 1.0. " +
      "For more information, see:\n" +
      " - http://www.w3.org/TR/xquery/\n" + 
      " - http://www.w3.org/TR/xquery-update-10/\n" +
      " \n" +
      "Additionally, some features from XQuery 3.0 such as fn:unparsed-text(), " + 
      "fn:serialize(), and fn:parse-xml() are available.\n"
      )
public final class OXMLQueryUDF extends GenericUDFXQuery<List<Text>> {
    // Names the external variable declared in the atomizer expression, so the two must name the
    // same variable.
    private static final QName ARG_NAME = new QName("arg");
    // It is prepared once in init and reused for every row, and transient keeps it out of Java
    // serialization of the UDF instance.
    private transient XQPreparedExpression atomizer;
    // The pool grows to the largest number of atomic values seen in one result and is never
    // shrunk. Its Text objects are handed out again on later calls, so values in a returned list
    // are overwritten by the next conversion and must be consumed before then.
    private List<Text> objectPool;
    
    @Override
    protected ObjectInspector init() throws UDFArgumentException {
        try {
            // data($arg) turns each item of the bound sequence into its atomic values. For
            // example, two y elements holding hello and world atomize to the two values hello and
            // world.
            atomizer = con.prepareExpression("declare variable $arg external; data($arg)");
        } catch (XQException e) {
            // A failure to prepare the expression is wrapped as UDFArgumentException, so it
            // surfaces from init as an argument error.
            throw new UDFArgumentException(e);
        }
        objectPool = new ArrayList<Text>();
        // The result is declared as a Hive list of writable strings, which matches the List<Text>
        // that convertResult builds.
        return ObjectInspectorFactory.getStandardListObjectInspector(
            PrimitiveObjectInspectorFactory.writableStringObjectInspector);
    }

    @Override
    protected List<Text> convertResult(XQSequence sequence) throws XQException {
        // Binding replaces the sequence bound on the previous call, which lets the one prepared
        // expression serve every row.
        atomizer.bindSequence(ARG_NAME, sequence);
        XQSequence atomized = atomizer.executeQuery();
        try {
            // Each call builds a new list, but the list's elements come from the pool.
            List<Text> list = new ArrayList<Text>();
            while (atomized.next()) {
                // list.size() is the index of the next slot, and when it reaches the pool size one
                // more Text is added. For example, with a pool of 2 and a result of 3 values, the
                // third pass finds 2 >= 2 and appends a third Text that later calls reuse.
                if (list.size() >= objectPool.size()) {
                    objectPool.add(new Text());
                }
                Text text = objectPool.get(list.size());
                list.add(text);
                // XQJ returns the atomic value as a string, and Text.set stores it as UTF-8,
                // overwriting whatever the pooled object held before.
                text.set(atomized.getAtomicValue());
            }
            // An empty result yields an empty mutable list, not the shared list returned by
            // getErrorResult.
            return list;
        } finally {
            // The atomized sequence is closed on every path, also when next or getAtomicValue
            // throws.
            atomized.close();
        }
    }
    
    @Override
    protected String getName() {
        return "xml_query";
    }    
    
    @Override
    public final List<Text> getErrorResult() {
        // Collections.emptyList returns an immutable shared instance, so callers cannot add to
        // this result.
        return Collections.emptyList();
    }
    
}
