/*
 * Implements the Hive xml_table table function. initialize inspects the argument types to decide
 * whether a namespaces STRUCT comes first, opens an XQuery connection, and fixes the output as one
 * writable STRING column per column expression. The query, namespace and column strings are read
 * only from the first row given to process, which prepares them once against the shared
 * connection; later rows only supply new bindings. Each item of the query result becomes one
 * forwarded row, and each column is computed by running a column expression with the item as
 * context and atomizing its first result through a shared prepared expression. Dynamic errors go
 * to reportDynamicException, which logs and may rethrow, and close releases the connection.
 */
package oracle.hadoop.xquery.hive;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.hadoop.xquery.hive.impl.GenericUDFXQuery;
import oracle.hadoop.xquery.hive.impl.Messages;
import oracle.hadoop.xquery.hive.impl.QueryArgument;
import oracle.hadoop.xquery.hive.impl.SystemParameters;
import oracle.xml.xquery.OXQView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.StringUtils;

/**
 * A user-defined table generating function (UDTF) that evaluates an XQuery
 * expression and generates one row for each item returned. The treatment of
 * the query and bindings arguments is the same as for the xml_query function.
 * The optional namespaces argument is a STRUCT of pairs of strings - the
 * prefix and uri for each namespace. The optional columns argument is a STRUCT
 * of strings containing XQuery expressions, one for each output column. If the
 * columns argument is omitted, it defaults to ".".
 * <p>
 * For each item returned by the query, the column expressions are evaluated
 * with the current item as the initial context item of the column expression.
 * The <code>fn:data()</code> of the first item returned by the column expression becomes
 * the value of the column (as a STRING). If the result of a column expression
 * is empty, the corresponding column value will be NULL. If a dynamic error
 * occurs while evaluating the column expression, the column value will be
 * NULL. If a column expression returns more than one item, all but the first
 * are ignored.
 */
@Description(
  name = "xml_table",
  value = "_FUNC_(namespaces?, query, bindings, colums?) - A table generating function that generates one row for each item returned by the query",
  extended =
    "Evaluates an XQuery expression and generates a table row for each item returned. "
    + "Treatment of the query and bindings arguments is the same as for the "
    + "xml_query function. Please see the xml_query function documentation for "
    + "more information. "
    + "The columns argument is a STRUCT containing additional XQuery "
    + "expressions that are used to define the values in the row. For each "
    + "column expression in the STRUCT, there will be one column in the table. "
    + "For example:\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"x/y\",\n"
    + "      \"<x>\n"
    + "         <y>\n"
    + "           <z>a</z>\n"
    + "           <w>b</w>\n"
    + "         </y>\n"
    + "         <y>\n"
    + "           <z>c</z>\n"
    + "         </y>\n"
    + "       </x>\n"
    + "      \",\n"
    + "      struct(\"./z\", \"./w\")\n"
    + "    ) AS (z, w)\n"
    + "    FROM src;\n"
    + "    \n"
    + "  a   b\n"
    + "  c   NULL\n"
    + "  \n"
    + "For each item returned by the query, the column expressions are evaluated "
    + "with the current item as the initial context item of the column expression. "
    + "The result of calling fn:data() on the first item returned by the column "
    + "expression becomes the value of the column (as a STRING). "
    + "If the result of a column expression is empty or if a dynamic error occurs "
    + "while evaluating the column expression, the corresponding column "
    + "value will be NULL. If a column expression returns more than one item, all "
    + "but the first are ignored. "
    + "If the columns argument is omitted, it is the same as if the column argument "
    + "were specified as 'struct(\".\")'. For example, the following two queries "
    + "are equivalent:\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"x/y\",\n"
    + "      \"<x><y>hello</y><y>world</y></x>\",\n"
    + "      struct(\".\")\n"
    + "    ) AS (y)\n"
    + "    FROM src;\n"
    + "  \n"
    + "  hello\n"
    + "  world\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      \"x/y\",\n"
    + "      \"<x><y>hello</y><y>world</y></x>\"\n"
    + "    ) AS (y)\n"
    + "    FROM src;\n"
    + "  \n"
    + "  hello\n"
    + "  world\n"
    + "  \n"
    + "The function allows an optional namespaces argument that is a STRUCT with "
    + "an even number of STRING fields. Each pair of fields defines a namespace "
    + "binding (prefix, uri) that can be used by the query or the column "
    + "expressions. For example:\n"
    + "  \n"
    + "  > SELECT _FUNC_(\n"
    + "      struct(\"ns\", \"http://example.org\"),\n"
    + "      \"ns:x/ns:y\",\n"
    + "      \"<x xmlns='http://example.org'><y><z/></y><y><z/><z/></y></x>\",\n"
    + "      struct(\"count(./ns:z)\")\n"
    + "    ) AS (y)\n"
    + "    FROM src;\n"
    + "  \n"
    + "  1\n"
    + "  2\n"
    + "  \n"
    + "For the remaining examples, assume there is a table named \"comments\" that "
    + "has a single column \"xml_str\" of type STRING. Assume the table has the "
    + "following three rows:\n"
    + "  \n"
    + "  > SELECT xml_str FROM comments;\n"
    + "  \n"
    + "  <comment id=\"12345\" user=\"john\" text=\"It is raining :( \"/>\n"
    + "  <comment id=\"56789\" user=\"kelly\" text=\"I won the lottery!\"><like user=\"john\"/><like user=\"mike\"/></comment>\n"
    + "  <comment id=\"54321\" user=\"mike\" text=\"Happy New Year!\"><like user=\"laura\"/></comment>\n"
    + "  \n"
    + "The next example shows how the user, text, and number of likes can be "
    + "extracted from the comments table:\n"
    + "  \n"
    + "  > SELECT t.id, t.usr, t.likes\n"
    + "    FROM comments LATERAL VIEW xml_table(\n"
    + "      \"comment\",\n"
    + "      comments.xml_str, \n"
    + "      struct(\"./@id\", \"./@user\", \"fn:count(./like)\")\n"
    + "    ) t AS id, usr, likes;\n"
    + "    \n"
    + "  12345   john    0\n"
    + "  56789   kelly   2\n"
    + "  54321   mike    1\n"
    + "  \n"
    + "Note, the previous simple example could be accomplished using the "
    + "xml_query function instead. However, in this case it is more efficient to "
    + "use the xml_table function as each of the three XML documents will only "
    + "be parsed once. If instead we used the xml_query function, we would need "
    + "three different function calls and each call would would parse the XML "
    + "document string (3 times as much XML parsing!).\n"
    + "The next example shows how xml_table can be used to flatten nested "
    + "repeating XML elements into table rows:\n"
    + "  \n"
    + "  > SELECT t.i, t.u, t.l\n"
    + "    FROM comments LATERAL VIEW xml_table (\n"
    + "       \"let $comment := ./comment\n"
    + "        for $like in $comment/like\n"
    + "        return \n"
    + "          <r>\n"
    + "            <id>{$comment/@id/data()}</id>\n"
    + "            <user>{$comment/@user/data()}</user>\n"
    + "            <like>{$like/@user/data()}</like>\n"
    + "          </r>\n"
    + "       \",\n"
    + "       comments.xml_str, \n"
    + "       struct(\"./id\", \"./user\", \"./like\")\n"
    + "    ) t AS i, u, l;\n"
    + "    \n"
    + "  56789   kelly   john\n"
    + "  56789   kelly   mike\n"
    + "  54321   mike    laura\n"
    + "  \n"
    + "The previous example produces one row for each like. "
    + "The next example is the same as the previous example "
    + "except that it uses the \"allowing empty\" option to generate a row "
    + "even when a comment has no likes.  The behavior is similar to an "
    + "outer join in SQL.\n"
    + "  \n"
    + "  > SELECT t.i, t.u, t.l\n"
    + "    FROM comments LATERAL VIEW xml_table (\n"
    + "       \"let $comment := ./comment\n"
    + "        for $like allowing empty in $comment/like\n"
    + "        return \n"
    + "          <r>\n"
    + "            <id>{$comment/@id/data()}</id>\n"
    + "            <user>{$comment/@user/data()}</user>\n"
    + "            <like>{$like/@user/data()}</like>\n"
    + "          </r>\n"
    + "       \",\n"
    + "       comments.xml_str, \n"
    + "       struct(\"./id\", \"./user\", \"./like\")\n"
    + "    ) t AS i, u, l;\n"
    + "  \n"
    + "  12345   john\n"
    + "  56789   kelly   john\n"
    + "  56789   kelly   mike\n"
    + "  54321   mike    laura\n"
    + "  \n"
    + "Views and new tables can be created from xml_table (as with any table "
    + "generating function):\n"
    + "  \n"
    + "  > CREATE VIEW comments_likes AS \n"
    + "      SELECT xml_table(\n"
    + "        \"comment\", \n"
    + "        comments.xml_str, \n"
    + "        struct(\"./@id\", \"count(./like)\")\n"
    + "      ) AS (id, likeCt)\n"
    + "      FROM comments;\n"
    + "    \n"
    + "  > SELECT * FROM comments_likes\n"
    + "    WHERE CAST(likeCt AS INT) != 0;\n"
    + "      \n"
    + "  56789   2\n"
    + "  54321   1\n"
    + "  \n"
    + "XML documents and text files added to the distributed cache can be "
    + "accessed using fn:doc() and fn:unparsed-text(). Assume the file "
    + "test.xml contains \"<x><y>hello</y><z/><y>world</y></x>\"\n"
    + "  \n"
    + "  > ADD FILE test.xml;\n"
    + "  > SELECT _FUNC_(\"fn:doc('test.xml')/x/y\", NULL) AS y FROM src;\n"
    + "  \n"
    + "  hello\n"
    + "  world\n"
    + "  \n"
    + "All XQuery expressions used by this function (the main query and column "
    + "expressions) are only read the first time the function is called. The "
    + "expressions are compiled and reused in subsequent calls to improve "
    + "performance.  Therefore, all XQuery expressions should be constant STRING "
    + "values. "
    + "If a dynamic error occurs during query processing, the error will not be "
    + "raised but it will be written to the log the first time. "
    + "")
public final class OXMLTableUDTF extends GenericUDTF
{
  // Sentinel for namespacesIdx and columnsIdx when that optional argument is absent, and the
  // return value of getFirstNonString when every field is a string.
  private final static int NO_INDEX = -1;

  // Name of the external variable declared by the atomizer expression; getColumnValue binds each
  // column result to it.
  private final static QName ARG_NAME = new QName("arg");

  protected static Log LOG = LogFactory.getLog(OXMLTableUDTF.class.getName());

  // Shared by the query, the column expressions and the atomizer, so namespaces declared on its
  // static context in setNamespaces reach expressions prepared after that call.
  private transient XQConnection con;

  // Position of the optional namespaces STRUCT, either 0 or NO_INDEX; the bindings argument always
  // sits at queryIdx + 1.
  private int namespacesIdx;

  private int queryIdx;

  // Position of the optional columns STRUCT, either queryIdx + 2 or NO_INDEX.
  private int columnsIdx;

  private transient QueryArgument query;

  private StructObjectInspector namespacesInspector;

  private StructObjectInspector columnsInspector;

  // Number of output columns: the field count of the columns STRUCT, or 1 for the default "."
  // expression.
  private int arity;

  // True until the first row has been processed, because the expression strings are only read from
  // that row.
  private boolean first;

  // Limits logging to the first dynamic error unless SystemParameters.LOG_ALL_ERRORS is set.
  private boolean loggedFirstError;

  // Row array passed to forward; it and the Text objects in objectPool are reused for every row
  // rather than reallocated.
  private Text[] result;

  private Text[] objectPool;

  private transient XQPreparedExpression[] columnExprs;

  // Per column, whether its expression leaves the context item unbound and so needs each query
  // item bound as context.
  private boolean[] columnExprUsesContextItem;

  // Prepared "data($arg[1])" expression that keeps only the first item of a column result and
  // atomizes it.
  private transient XQPreparedExpression atomizer;

  @Override
  public StructObjectInspector initialize (ObjectInspector[] inspectors)
    throws UDFArgumentException
  {
    // Two to four arguments are allowed before the layout is known; the namespaces branch then
    // raises the minimum to three.
    assertArgCount (inspectors, 2, 4);

    // A leading STRUCT means namespaces, and so does any four-argument call, because four
    // arguments only fit namespaces, query, bindings and columns. With four arguments and a
    // non-STRUCT first argument, validation below rejects it with OXHV0009. With three arguments
    // and a leading STRUCT, the layout is namespaces, query and bindings, with no columns.
    if (inspectors[0].getCategory() != Category.STRUCT && inspectors.length != 4)
    {
      // no namespaces defined
      namespacesIdx = NO_INDEX;
      queryIdx = 0;
    }
    else
    {
      // namespaces defined
      namespacesIdx = 0;
      validateAndSetNamespaceInspector (inspectors, namespacesIdx);
      queryIdx = 1;
      assertArgCount (inspectors, 3, 4);
    }

    try
    {
      con = GenericUDFXQuery.createConnection();

      // Registers the query string at queryIdx and the bindings at queryIdx + 1; the query text
      // itself is only prepared in prepare, once a row is available.
      query =
        QueryArgument.initialize (inspectors, queryIdx, queryIdx+1, con);

      // Example: query at 0 with three arguments gives 0 + 2 < 3, so the columns are at index 2;
      // with namespaces at 0 and three arguments, 1 + 2 < 3 fails, so the default column is used.
      if (queryIdx + 2 < inspectors.length)
      {
        columnsIdx = queryIdx + 2;
        validateAndSetColumnsInspector (inspectors, columnsIdx);
        arity = columnsInspector.getAllStructFieldRefs().size();
        // Sized now but filled only in prepareColumnExpressions, because the expression strings
        // are row values.
        columnExprs = new XQPreparedExpression[arity];
        columnExprUsesContextItem = new boolean[arity];
      }
      else
      {
        columnsIdx = NO_INDEX;
        arity = 1;
        // The default column prepares "." right away, since it needs no row data; it refers to the
        // context item, so its flag is true.
        columnExprs = new XQPreparedExpression[] { con.prepareExpression (".") };
        columnExprUsesContextItem = new boolean[] { true };
      }

      atomizer = con.prepareExpression ("declare variable $arg external; data($arg[1])");
    }
    catch (XQException ex)
    {
      // Connection and preparation failures surface as argument errors at query compile time
      // rather than per row.
      throw new UDFArgumentException (ex);
    }

    first = true;
    loggedFirstError = false;

    result = new Text[arity];
    objectPool = new Text[arity];

    // Output columns are named "0", "1", ... by position; the caller supplies real names with an
    // AS clause.
    List names = new ArrayList (arity);
    List types = new ArrayList (arity);
    for (int i = 0; i < arity; i++)
    {
      names.add (String.valueOf(i));
      types.add (PrimitiveObjectInspectorFactory.writableStringObjectInspector);

      objectPool[i] = new Text();
    }
    return ObjectInspectorFactory.getStandardStructObjectInspector (names, types);
  }

  // Both bounds use message OXHV0001, reporting the actual count and the violated limit.
  private void assertArgCount (ObjectInspector[] inspectors, int min, int max)
    throws UDFArgumentLengthException
  {
    if (inspectors.length > max)
      throw new UDFArgumentLengthException
        (Messages.error ("OXHV0001", inspectors.length, max));
    else if (inspectors.length < min)
      throw new UDFArgumentLengthException
        (Messages.error ("OXHV0001", inspectors.length, min));
  }

  private void validateAndSetNamespaceInspector (ObjectInspector[] inspectors,
                                                 int index)
    throws UDFArgumentTypeException
  {
    if (inspectors[index].getCategory() != Category.STRUCT)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0009"));

    namespacesInspector = (StructObjectInspector)inspectors[index];
    List subfields = namespacesInspector.getAllStructFieldRefs();
    
    // Fields are consumed as (prefix, uri) pairs in setNamespaces, so an odd count would leave a
    // prefix without a uri. An empty STRUCT passes and declares nothing.
    if (subfields.size() % 2 != 0)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0009"));

    if (getFirstNonString (subfields) != NO_INDEX)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0009"));
  }

  private void validateAndSetColumnsInspector (ObjectInspector[] inspectors, int index)
    throws UDFArgumentTypeException
  {
    if (inspectors[index].getCategory() != Category.STRUCT)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0010"));

    columnsInspector = (StructObjectInspector)inspectors[index];

    List subfields = columnsInspector.getAllStructFieldRefs();
    // Unlike namespaces, at least one column expression is required, because arity comes from this
    // field count.
    if (subfields.size() == 0)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0010"));

    if (getFirstNonString (subfields) != NO_INDEX)
      throw new UDFArgumentTypeException (index, Messages.error ("OXHV0010"));
  }

  // Returns the index of the first field whose inspector is not the primitive "string" type, or
  // NO_INDEX if all fields are strings, which includes an empty list.
  private int getFirstNonString (List<? extends StructField> subfields)
  {
    for (int index = 0; index < subfields.size(); index++)
    {
      ObjectInspector subfield = subfields.get(index).getFieldObjectInspector();
      boolean isString = subfield.getCategory() == Category.PRIMITIVE &&
                          "string".equals(subfield.getTypeName());
      if (!isString) return index;
    }
    return NO_INDEX;
  }

  @Override
  public void process (Object[] row)
    throws HiveException
  {
    // Expressions must be constant, because later rows' query, namespace and column values are
    // never read.
    if (first)
    {
      prepare (row);
      first = false;
    }

    // This local shadows the result field, which is why the row array is written as this.result
    // below.
    XQSequence result;

    try
    {
      // Errors while evaluating the query for this row are reported, and the row yields no output
      // when reportDynamicException does not rethrow.
      result = query.evaluate (row[queryIdx+1]);
    }
    catch (XQException ex)
    {
      reportDynamicException (ex);
      return;
    }

    while (true)
    {
      XQItem item;
      try
      {
        // A failure while iterating stops this row's output but keeps the rows already forwarded.
        if (!result.next()) break;
        item = result.getItem();
      }
      catch (XQException ex)
      {
        reportDynamicException (ex);
        break;
      }

      // A null value leaves the column as SQL NULL instead of the pooled Text, so a reused Text
      // never carries a previous row's value into an empty column.
      for (int i = 0; i < arity; i++)
      {
        String val = getColumnValue (item, i);
        if (val != null)
        {
          this.result[i] = objectPool[i];
          this.result[i].set (val);
        }
        else
          this.result[i] = null;
      }

      // Emits one output row per query item; with struct("./z", "./w") and an item lacking w, the
      // row is (z value, NULL).
      forward (this.result);
    }

    try
    {
      // The query result is closed after normal completion and after an error part-way through
      // it.
      result.close();
    }
    catch (XQException ex)
    {
      reportDynamicException (ex);
    }
  }

  // Returns the string form of the first atomized item of the column expression's result, or null
  // when that result is empty or a dynamic error occurs and is not rethrown.
  private String getColumnValue (XQItem item, int column)
    throws HiveException
  {
    try
    {
      // Binding is skipped for expressions whose context item is not unbound, such as "count(//x)"
      // against a doc() call, so only expressions that read the context receive the item.
      if (columnExprUsesContextItem[column])
        columnExprs[column].bindItem (XQConstants.CONTEXT_ITEM, item);
      XQSequence columnValue = columnExprs[column].executeQuery();
      // Both sequences are closed for every item and column, also when atomizing fails, so that
      // results do not accumulate over long inputs.
      try
      {
        // Passing the whole sequence and taking $arg[1] in XQuery means extra items are ignored;
        // for example, a column expression returning (<a>1</a>, <a>2</a>) gives "1".
        atomizer.bindSequence (ARG_NAME, columnValue);
        XQSequence atomizedValue = atomizer.executeQuery();
        try
        {
          String result;
          // An empty column result atomizes to an empty sequence, which becomes NULL.
          if (!atomizedValue.next())
            result = null;
          else
            result = atomizedValue.getAtomicValue();

          return result;
        }
        finally
        {
          atomizedValue.close();
        }
      }
      finally
      {
        columnValue.close();
      }
    }
    catch (XQException ex)
    {
      reportDynamicException (ex);
      return null;
    }
  }

  // Runs once on the first row. Namespaces are declared before the query and column expressions
  // are prepared, so those expressions can use the declared prefixes.
  private void prepare (Object[] row)
    throws HiveException
  {
    try
    {
      if (namespacesIdx != NO_INDEX)
        setNamespaces (row[namespacesIdx]);
      query.prepare (row[queryIdx]);
      if (columnsIdx != NO_INDEX)
        prepareColumnExpressions (row[columnsIdx]);
    }
    catch (XQException ex)
    {
      // Unlike per-row dynamic errors, preparation errors are always rethrown, because no row can
      // be produced without the compiled expressions.
      throw new HiveException (ex);
    }
  }

  private void setNamespaces (Object namespaceStruct)
    throws XQException
  {
    XQStaticContext staticContext = con.getStaticContext();

    List subfields = namespacesInspector.getAllStructFieldRefs();
    // Walks the fields two at a time; the even count checked in initialize guarantees that i + 1
    // exists.
    for (int i = 0; i < subfields.size(); i+=2)
    {
      StructField prefixField = (StructField)subfields.get(i);
      StructField uriField = (StructField)subfields.get(i+1);

      Object prefixObj = namespacesInspector.getStructFieldData (namespaceStruct, prefixField);
      Object uriObj = namespacesInspector.getStructFieldData (namespaceStruct, uriField);

      String prefix =
        ((StringObjectInspector)prefixField.getFieldObjectInspector()).
                                                    getPrimitiveJavaObject (prefixObj);
      String uri =
        ((StringObjectInspector)uriField.getFieldObjectInspector()).
                                                    getPrimitiveJavaObject (uriObj);
      staticContext.declareNamespace (prefix, uri);
      // An empty prefix, as in struct("", "u"), also makes "u" the default element namespace, so
      // unprefixed names in the expressions resolve to it.
      if ("".equals (prefix))
        staticContext.setDefaultElementTypeNamespace (uri);
    }
    // The static context is written back on the connection; expressions prepared afterwards pick
    // it up.
    con.setStaticContext (staticContext);
  }

  private void prepareColumnExpressions (Object columnStruct)
    throws XQException
  {
    List subfields = columnsInspector.getAllStructFieldRefs();
    // Field values come from the first row only, in the same order as the inspector fields, so
    // index i matches output column i.
    List subdatas = columnsInspector.getStructFieldsDataAsList (columnStruct);
    for (int i = 0; i < subfields.size(); i++)
    {
      StructField field = (StructField)subfields.get(i);
      String expr = 
        ((StringObjectInspector)field.getFieldObjectInspector()).
                                                    getPrimitiveJavaObject (subdatas.get(i));
      columnExprs[i] = con.prepareExpression (expr);
      // Records whether expression i leaves the context item unbound, which getColumnValue checks
      // before binding each query item.
      columnExprUsesContextItem[i] =
        OXQView.getPreparedExpression (columnExprs[i]).isContextItemUnbound();
    }
  }

  @Override
  public void close()
    throws HiveException
  {
    // cleanup
    try
    {
      // Closing the connection ends the use of everything prepared on it, so no process calls can
      // follow.
      con.close();
    }
    catch (XQException ex)
    {
      reportDynamicException (ex);
    }
  }

  // Logs the stringified exception with OXHV0011 the first time, or every time when LOG_ALL_ERRORS
  // is set. It then rethrows as a HiveException only when RAISE_DYNAMIC_ERRORS is set; otherwise
  // callers continue and treat the failing part as empty or NULL.
  private void reportDynamicException (XQException ex)
    throws HiveException
  {
    if (!loggedFirstError || SystemParameters.LOG_ALL_ERRORS)
    {
      String msg = StringUtils.stringifyException (ex);
      LOG.error (Messages.error ("OXHV0011", msg));
      loggedFirstError = true;
    }

    if (SystemParameters.RAISE_DYNAMIC_ERRORS)
      throw new HiveException (ex);
  }
  
  @Override
  public String toString()
  {
    // Name shown for this function in Hive plans, matching the registered name xml_table.
    return "xml_table";
  }

}
