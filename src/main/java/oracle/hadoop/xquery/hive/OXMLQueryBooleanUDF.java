/*
 * Implements the Hive function xml_query_as_boolean by giving GenericUDFXQueryAtomic a BOOLEAN
 * converter, with BooleanWritable as the Hive result type. Only the converter and the function
 * name are defined here. The annotation's examples separate two cases: a query that evaluates to
 * false, such as a failed castable test, returns false, but an empty result or a value like foo
 * that cannot be cast to xs:boolean returns NULL.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.io.BooleanWritable;

/**
 * XQuery that operates on a single value that is interpreted as an atomic BOOLEAN.
 */
@Description(name = "xml_query_as_boolean", value = "_FUNC_(query, bindings) " +
  "- Returns the result of the query as a BOOLEAN",
  extended = "Evaluates an XQuery expression with the specified bindings." +
    " This function is the same as the xml_query_as_string function except that" +
    " the result value is cast to xs:boolean and returned as a BOOLEAN. Please see" +
    " the documentation for xml_query_as_string." +
    " \nExamples: \n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>true</y></x>\") FROM src LIMIT 1;\n"
    + "  true\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/y castable as xs:double\", \"<x><y>one</y></x>\") FROM src LIMIT 1;\n"
    + "  false\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"x/z\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"parse-xml($data)/x/y eq $z\", \n"
    + "      struct(\n" + 
     "        \"data\", \"<x><y>foo</y></x>\",\n"
    + "        \"z\", \"foo\"\n"
    + "      )\n"
    + "    ) FROM src LIMIT 1;\n"
    + "  true\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the log as"
    + " \"foo\" can not be cast to xs:boolean\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    )
public final class OXMLQueryBooleanUDF extends GenericUDFXQueryAtomic<BooleanWritable> {
  /**
   * Each call builds a new BooleanConverter over the inherited con field rather than reusing one.
   */
  @Override
  protected PrimitiveConverter.BooleanConverter createConverter() 
    throws XQException {
    return new PrimitiveConverter.BooleanConverter(con);
  }
  
  /**
   * Must stay equal to the xml_query_as_boolean name in the Description annotation.
   */
  @Override
  protected String getName() {
    return "xml_query_as_boolean";
  }
}
