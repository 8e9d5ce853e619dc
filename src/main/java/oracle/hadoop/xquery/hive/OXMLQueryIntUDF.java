/*
 * Implements the Hive function xml_query_as_int by supplying GenericUDFXQueryAtomic with an INT
 * converter and the function name, using IntWritable as the result type. Per the annotation's
 * examples, the value is cast to xs:int, so 12.3 is not accepted and gives NULL, while
 * fn:round(x/y) turns it into 12 first. Only the first of several items is returned, and an empty
 * result is NULL.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.io.IntWritable;

/**
 * XQuery that operates on a single value that is interpreted as an atomic INT.
 */
@Description(name = "xml_query_as_int", value = "_FUNC_(query, bindings) " +
  "- Returns the result of the query as an INT",
  extended = "Evaluates an XQuery expression with the specified bindings." +
    " This function is the same as the xml_query_as_string function except that" +
    " the result value is cast to xs:int and returned as an INT. Please see" +
    " the documentation for xml_query_as_string." +
    " \nExamples: \n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  123\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y><y>456</y></x>\") FROM src LIMIT 1;\n"
    + "  123\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/z\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"parse-xml($data)/x/y + $z\", \n"
    + "      struct(\n" + 
    "        \"data\", \"<x><y>12</y></x>\",\n"
    + "        \"z\", 30\n"
    + "      )\n"
    + "    ) FROM src LIMIT 1;\n"
    + "  42\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the log as"
    + " \"foo\" can not be cast to xs:int\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the"
    + " log as \"12.3\" can not be cast to xs:int\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"fn:round(x/y)\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n"
    + "  12\n"
    )
public final class OXMLQueryIntUDF extends GenericUDFXQueryAtomic<IntWritable> {
  // Each call creates a new IntConverter over the inherited con field; no instance is shared
  // between calls.
  @Override
  public PrimitiveConverter.IntConverter createConverter() 
    throws XQException {
    return new PrimitiveConverter.IntConverter(con);
  }
  
  // This string and the name in the Description annotation must agree, so change them together.
  @Override
  protected String getName() {
    return "xml_query_as_int";
  }
}
