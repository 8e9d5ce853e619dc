/*
 * Defines the Hive function xml_query_as_tinyint by specializing GenericUDFXQueryAtomic with
 * ByteWritable results. It mirrors the smallint variant except for the result type and the
 * converter. It contributes a TinyintConverter built from the inherited con field and a name
 * matching its @Description annotation, whose text Hive shows for DESCRIBE FUNCTION.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.serde2.io.ByteWritable;

/**
 * Implementation for xml_query_as_tinyint(query, bindings)
 */
@Description(
  name = "xml_query_as_tinyint",
  value = "_FUNC_(query, bindings) - Returns the result of the query as a TINYINT",
  extended = "Evaluates an XQuery expression with the specified bindings. " +
      "This function is the same as the xml_query_as_string function except " +
      "that the result value is cast to xs:byte and returned as a TINYINT. " +
      "Please see the documentation for xml_query_as_string. \n" +
      "Examples: \n" +
      "  \n" +
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n" +
      "  123\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>123</y><y>456</y></x>\") FROM src LIMIT 1;\n" +
      "  123\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/z\", \"<x><y>123</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" +       
      "  > SELECT _FUNC_(\n" + 
      "      \"parse-xml($data)/x/y + $z\", \n" + 
      "      struct(\n" + 
      "        \"data\", \"<x><y>12</y></x>\",\n" + 
      "        \"z\", 30\n" + 
      "      )\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  42\n" + 
      "  \n" + 
      "  -- In the following example, an error will be written to the log as " + 
            "\"foo\" can not be cast to xs:byte\n" +
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "  -- In the following example, an error will be written to the log as " + 
            "\"12.3\" can not be cast to xs:byte\n" +
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\"fn:round(x/y)\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n" + 
      "  12\n" 
      )
public final class OXMLQueryTinyintUDF extends GenericUDFXQueryAtomic<ByteWritable> {
    
    // Each call builds and returns a new TinyintConverter, and nothing is cached. An XQException
    // from the constructor reaches the caller unchanged.
    @Override
    public PrimitiveConverter.TinyintConverter createConverter() throws XQException {
        // This uses the value of con at the moment of the call.
        return new PrimitiveConverter.TinyintConverter(con);
    }

    // The literal must match the @Description name. It is fixed for the class, independent of any
    // name the function is registered under.
    @Override
    protected String getName() {
        return "xml_query_as_tinyint";
    }    
}
