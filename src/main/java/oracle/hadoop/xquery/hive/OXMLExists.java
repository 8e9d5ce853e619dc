/*
 * Implements the Hive function xml_exists, which reports whether an XQuery result has at least one
 * item, as a BooleanWritable. The inherited GenericUDFXQuery drives the evaluation. This class
 * supplies the output inspector in init, turns the result sequence into true or false in
 * convertResult, and gives false through getErrorResult. init must run before the other two,
 * because it is the only place that creates the shared result object they overwrite and return.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQuery;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.BooleanWritable;

/**
 * Hive user defined function for evaluating XQuery to test the existence 
 * of a query result. The query is parametrized with Hive variable 
 * references.
 */
@Description
(
  name = "xml_exists",
  value = "_FUNC_(query, bindings)" +
  " - Returns true if the result of the query is not empty and false otherwise",
  extended =
    "Evaluates an XQuery expression with the specified bindings." +
    " If the result of the query is empty or a dynamic error occurs," +
    " the function will return false." +
    " If the query returns at least one value, the function returns true."
    + " The format and semantics of the query and bindings is the same as for the"
    + " xml_query_as_string function. Please see the documentation for"
    + " the xml_query_as_string function."
    + " \nExamples:\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  true\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/z\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  false\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"parse-xml($data)/x/y[@id = $value]\", \n"
    + "      struct(\n" + 
    "        \"data\", \"<x><y id='1'/><y id='2'/></x>\",\n"
    + "        \"value\", 2\n"
    + "      )\n"
    + "    ) FROM src LIMIT 1;\n"
    + "  true\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the log as the input XML is invalid\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</invalid></x>\") FROM src LIMIT 1;\n"
    + "  false\n"
    + "  \n"
)
public final class OXMLExists extends GenericUDFXQuery<BooleanWritable> {
  /*
   * Reused to report the result.
   */
  BooleanWritable  result;
  
  // The writable boolean inspector matches the BooleanWritable type that both convertResult and
  // getErrorResult return.
  @Override
  protected ObjectInspector init() throws UDFArgumentException {
    // One object serves every row, so each returned value is overwritten by the next call.
    result = new BooleanWritable();
    return PrimitiveObjectInspectorFactory.writableBooleanObjectInspector;
  }
  
  @Override  
  protected BooleanWritable convertResult(XQSequence xqResult) 
    throws XQException {
    // next() moves to the first item and returns true only if one exists, so an empty sequence
    // gives false; later items are never read.
    result.set(xqResult.next());
    return result;
  }
  
  @Override
  protected String getName() {
    return "xml_exists";
  }

  @Override
  public final BooleanWritable getErrorResult() {
    // A failed evaluation gives false, not null, the same answer as an empty result.
    result.set(false);
    return result;
  }
}
