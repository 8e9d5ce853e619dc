/*
 * Implements the Hive function xml_query_as_double on top of GenericUDFXQueryAtomic. It adds only
 * a DOUBLE converter and the function name, and uses Hive's serde2 DoubleWritable as the result
 * type. According to the annotation's examples, a result of two items such as 123 and 456 yields
 * only the first, shown as 123.0, and an empty result or a non-numeric value yields NULL.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;

/**
 * XQuery that operates on a single value that is interpreted as an atomic DOUBLE.
 */
@Description(name = "xml_query_as_double", value = "_FUNC_(query, bindings) " +
  "- Returns the result of the query as a DOUBLE",
  extended = "Evaluates an XQuery expression with the specified bindings." +
    " This function is the same as the xml_query_as_string function except that" +
    " the result value is cast to xs:double and returned as a DOUBLE. Please see" +
    " the documentation for xml_query_as_string." +
    " \nExamples: \n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n"
    + "  12.3\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y><y>456</y></x>\") FROM src LIMIT 1;\n"
    + "  123.0\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/z\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"parse-xml($data)/x/y + $z\", \n"
    + "      struct(\n" + 
     "        \"data\", \"<x><y>12.4</y></x>\",\n"
    + "        \"z\", 28.5\n"
    + "      )\n"
    + "    ) FROM src LIMIT 1;\n"
    + "  40.9\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the log as"
    + " \"foo\" can not be cast to xs:double\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    )
public final class OXMLQueryDoubleUDF extends GenericUDFXQueryAtomic<DoubleWritable> {
  /**
   * A new DoubleConverter is built over the inherited con field on every call.
   */
  @Override
  public PrimitiveConverter.DoubleConverter createConverter() 
    throws XQException {
    return new PrimitiveConverter.DoubleConverter(con);
  }
  
  /**
   * Matches the name given in the Description annotation; keep them in step.
   */
  @Override
  protected String getName() {
    return "xml_query_as_double";
  }
}
