/*
 * Defines the Hive function xml_query_as_string, the STRING-returning member of the
 * GenericUDFXQueryAtomic family, with Hadoop Text as its result type. createConverter supplies a
 * StringConverter built from the inherited con field, and getName supplies the function's name.
 * The class itself neither compiles nor evaluates queries. The long @Description text is the help
 * Hive prints for DESCRIBE FUNCTION EXTENDED, with _FUNC_ replaced by the function name. The
 * smallint and tinyint variants point readers to this text instead of repeating it.
 */
package oracle.hadoop.xquery.hive;

import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQueryAtomic;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.io.Text;

/**
 * Implementation for xml_query_as_string(query, bindings)
 */
@Description(
  name = "xml_query_as_string",
  value = "_FUNC_(query, bindings) - Returns the result of the query as a STRING",
  extended = "Evaluates an XQuery expression with the specified bindings. " + 
      "The query argument must be a STRING and the bindings argument " + 
      "must be a STRING or a STRUCT. " +
      "If the bindings argument is a STRING, it is parsed as XML and " +
      "bound to the initial context item of the query. " +
      "For example:\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>hello</y></x>\") FROM src LIMIT 1;\n" +
      "  \"hello\"\n" + 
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
      "        \"v\", 2\n" + 
      "      )\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  \"world\"      \n" + 
      "  \n" +
      "The first item in the result of the query is passed to fn:data internally. " +
      "The resulting atomic value is cast to xs:string and returned as a STRING. " +
      "If the result of the query is empty, the function returns NULL. " +
      "If the result of the query returns more than one item, all but the first " +
      "are ignored. For example:\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>hello</y><z/><y>world</y></x>\") FROM src LIMIT 1;\n" +
      "  \"hello\"\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\"x/foo\", \"<x><y>hello</y><z/><y>world</y></x>\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "Complex XML elements may be returned by calling the fn:serialize function:\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\"fn:serialize(x/y[1])\", \"<x><y>hello</y><z/><y>world</y></x>\") FROM src LIMIT 1;\n" +
      "  \"<y>hello</y>\"\n" + 
      "  \n" + 
      "  > SELECT _FUNC_(\n" + 
      "      \"fn:serialize(<html><head><title>{$desc}</title></head>" +
      "<body>Name: {$name}</body></html>)\", \n" + 
      "      struct(\n" + 
      "        \"desc\", \"Employee Details\",\n" + 
      "        \"name\", \"John Doe\"\n" + 
      "      )\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  \"<html><head><title>Employee Details</title></head>" +
      "<body>Name: John Doe</body></html>\"\n" + 
      "  \n" + 
      "The query argument should always be a constant value as it is only " +
      "read the first time the function is evaluated. " +
      "The initial query string is compiled and reused in all subsequent calls to improve performance. " +
      "If an error occurs while compiling the query, the function will raise an error. " +
      "If an error occurs while evaluating the query, the error will be logged (not raised) and " + 
      "NULL will be returned. For example:\n" +
      "  \n" + 
      "  > SELECT _FUNC_(\"x/y\", \"<x><y>hello</invalid\") FROM src LIMIT 1;\n" +
      "  NULL\n" + 
      "  \n" + 
      "The previous example returns NULL because the input XML is invalid. "
      + "The XML parsing error will be written to the log.\n" + 
      "The function may also access XML and text files that have been added " +
      "to the distributed cache. " +
      "For example, assume that the file test.xml contains " + 
      "\"<x><y>hello</y><z/><y>world</y></x>\". " + 
      "The following example queries this document: \n" +
      "  \n" + 
      "  > ADD FILE test.xml;\n" +
      "  > SELECT _FUNC_(\"fn:doc('test.xml')/x/y[1]\", NULL) FROM src LIMIT 1;\n" + 
      "  \"hello\"\n" + 
      "  \n" + 
      "In the previous example, the fn:doc() function is used to access an XML document that was " +
      "added to the distributed cache. " +
      "To access plain text files, use the functions fn:unparsed-text() " + 
      "and fn:parsed-text-lines(). " + 
      "These functions may also access http resources (\"http://...\")\n" +
      "The function may also be used to return modified copies of XML documents:\n" +      
      "  \n" +
      "  > SELECT _FUNC_(\n" + 
      "      \"copy $result := parse-xml($data)\n" + 
      "       modify delete nodes $result/x/z\n" + 
      "       return fn:serialize($result)\n" + 
      "      \", \n" + 
      "      struct(\"data\", \"<x><y>hello</y><z>world</z></x>\")\n" + 
      "    ) FROM src LIMIT 1;\n" + 
      "  \"<x><y>hello</y></x>\"\n" +     
      "  \n" + 
      "The query language is XQuery 1.0 (XPath 2.0), including the XQuery Update Facility 1.0. " +
      "For more information, see:\n" +
      " - http://www.w3.org/TR/xquery/\n" + 
      " - http://www.w3.org/TR/xquery-update-10/\n" +
      " \n" +
      "Additionally, some features from XQuery 3.0 such as fn:unparsed-text(), " + 
      "fn:serialize(), and fn:parse-xml() are available.\n"
      )
public final class OXMLQueryStringUDF extends GenericUDFXQueryAtomic<Text> {
    
    // Each call builds and returns a new StringConverter. The declared return type is the string
    // converter, which matches the Text type argument chosen for the class. Any XQException raised
    // while the converter is built propagates to the caller.
    @Override
    public PrimitiveConverter.StringConverter createConverter() throws XQException {
        // The converter is created from the value con holds at call time. Nothing here keeps or
        // reuses a converter between calls.
        return new PrimitiveConverter.StringConverter(con);
    }

    // Keep this literal identical to the name in the @Description annotation above. The annotation
    // drives Hive's help text, while this method is what the class itself reports as its name.
    @Override
    protected String getName() {
        // The same literal is returned on every call, so the reported name stays the same even if
        // Hive registers the function under a different name.
        return "xml_query_as_string";
    }    
}
