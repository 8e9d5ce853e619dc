/*
 * Implements the Hive function xml_query_as_bigint by plugging a BIGINT converter into
 * GenericUDFXQueryAtomic, which holds the rest of the query handling. The class declares only the
 * converter factory and the function name; its LongWritable type argument is the Hive result type.
 * The annotation's examples show that an empty result, or a value such as 12.3 that cannot be cast
 * to xs:long, comes back as NULL, while fn:round(12.3) gives 12.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.io.LongWritable;

/**
 * XQuery that operates on a single value that is interpreted as an atomic BIGINT.
 */
@Description(name = "xml_query_as_bigint", value = "_FUNC_(query, bindings) " +
  "- Returns the result of the query as an BIGINT",
  extended = "Evaluates an XQuery expression with the specified bindings." +
    " This function is the same as the xml_query_as_string function except that" +
    " the result value is cast to xs:long and returned as an BIGINT. Please see" +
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
    + " \"foo\" can not be cast to xs:long\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  -- In the following example, an error will be written to the"
    + " log as \"12.3\" can not be cast to xs:long\n"
    + "  > SELECT _FUNC_(\"x/y\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n"
    + "  NULL\n"
    + "  \n"
    + "  > SELECT _FUNC_(\"fn:round(x/y)\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n"
    + "  12\n"
    )
public final class OXMLQueryBigintUDF extends GenericUDFXQueryAtomic<LongWritable> {
  // Each call returns a new BigintConverter bound to the inherited con field; no converter is
  // cached here.
  @Override
  public PrimitiveConverter.BigintConverter createConverter() 
    throws XQException {
    return new PrimitiveConverter.BigintConverter(con);
  }
  
  // The string equals the name in the Description annotation above, so change the two together.
  @Override
  protected String getName() {
    return "xml_query_as_bigint";
  }
}
