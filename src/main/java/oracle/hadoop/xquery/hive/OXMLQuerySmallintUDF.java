/*
 * Defines the Hive function xml_query_as_smallint by specializing GenericUDFXQueryAtomic with
 * ShortWritable results. The class supplies two hooks: createConverter, which builds a
 * SmallintConverter from the base class's con field, and getName, whose literal matches the name
 * in the @Description annotation. Hive prints the annotation text for DESCRIBE FUNCTION and
 * replaces _FUNC_ with the function name.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.serde2.io.ShortWritable;

/**
 * Implementation for xml_query_as_smallint(query, bindings)
 */
@Description(
  name = "xml_query_as_smallint",
  value = "_FUNC_(query, bindings) - Returns the result of the query as a SMALLINT",
  extended = "Evaluates an XQuery expression with the specified bindings. " +
      "This function is the same as the xml_query_as_string function except " +
      "that the result value is cast to xs:short and returned as a SMALLINT. " +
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
            "\"foo\" can not be cast to xs:short\n" +
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>foo</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "  -- In the following example, an error will be written to the log as " + 
            "\"12.3\" can not be cast to xs:short\n" +
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\"fn:round(x/y)\", \"<x><y>12.3</y></x>\") FROM src LIMIT 1;\n" + 
      "  12\n" 
      )
public final class OXMLQuerySmallintUDF extends GenericUDFXQueryAtomic<ShortWritable> {
    
    // Each call returns a new SmallintConverter that wraps con, and nothing is cached here. An
    // XQException thrown by the constructor reaches the caller unchanged.
    @Override
    public PrimitiveConverter.SmallintConverter createConverter() throws XQException {
        // con is read when this method is called, so the converter is tied to whatever value the
        // inherited field holds at that moment.
        return new PrimitiveConverter.SmallintConverter(con);
    }

    // The same literal comes back on every call, so the name is fixed for this class and does not
    // depend on the name Hive registered the function under.
    @Override
    protected String getName() {
        // This must match the @Description name. The base class uses it to name the function in
        // its display string and error messages.
        return "xml_query_as_smallint";
    }    
}
