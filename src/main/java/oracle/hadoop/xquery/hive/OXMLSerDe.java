package oracle.hadoop.xquery.hive;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.hadoop.xquery.hive.impl.AbstractSerDe;
import oracle.hadoop.xquery.hive.impl.GenericUDFXQuery;
import oracle.hadoop.xquery.hive.impl.Messages;
import oracle.hadoop.xquery.hive.impl.PrimitiveConverter;
import oracle.hadoop.xquery.hive.impl.SystemParameters;
import oracle.hadoop.xquery.hive.impl.WritableXMLWrapper;
import oracle.xml.xquery.OXQConstants;
import oracle.xml.xquery.OXQView;
import oracle.xml.xquery.schema.xmlbeans.XMLBeansUtil;
import oracle.xml.xquery.xqjimpl.OXQCItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.StringUtils;

/**
 * Hive SerDe for reading elements, nodes, and values within XML
 * documents. Column values are extracted with XQuery expressions.
 */
public class OXMLSerDe extends AbstractSerDe {
  /** Prefix for all properties */
  private static final String OXH = "oxh-";

  /** Comma-separated element names. */
  public static final String OXH_ELEMENTS =
    OXH + "elements";
  /** Sub-prefix for namespace mappings.
   * Append the namespace prefix to this. */
  public static final String OXH_NAMESPACE_PREFIX =
    OXH + "namespace.";
  /** The default namespace. */
  public static final String OXH_DEFAULT_NAMESPACE =
    OXH + "default-namespace";
  /** Sub-prefix for entity declarations. */
  public static final String OXH_ENTITY_PREFIX =
    OXH + "entity.";
  /** The character set. */
  public static final String OXH_CHARSET =
    OXH + "charset";
  /** Sub-prefix for column XQuery expressions.
   * Append column name to this, to specify which XQuery expression matches which column. */
  public static final String OXH_COLUMN_PREFIX =
    OXH + "column.";

  /**
   * The Configuration key that holds every oxh- property is this class's fully qualified name, so
   * getLocalProps must read it back under the same name.
   */
  private static final String OXH_LOCAL_PROPS =
    OXMLSerDe.class.getName();

  private static final String PROP_COLUMNS = "columns";
  private static final String PROP_COLUMNS_TYPES =
    "columns.types";

  private static final String PROP_TABLE_NAME = "name";

  private static Log LOG =
      LogFactory.getLog(OXMLSerDe.class.getCanonicalName());

  /**
   * Represents a column, specifically its XQuery expression and its
   * return type transformation.
   */
  private static class Column {
    /** Type transformation. */
    private PrimitiveConverter<?> converter;
    /** XQuery expression. */
    private String query;
    /** Cached prepared XQuery expression. */
    private XQPreparedExpression expr;
    boolean needsContextItem; // initialized when Column.expr is set

    /**
     * Create the Column.
     * @param converter type converter for the query return value
     */
    Column(PrimitiveConverter<?> converter) {
      this.converter = converter;
    }

    /**
     * Set the XQuery expression for the Column.
     * @param query XQuery expression
     */
    public void setQuery(String query) {
      this.query = query;
    }
    public String getQuery() {
      return query;
    }

    /**
     * Set the execution form of the column's XQuery.
     * Stores the prepared expression and records whether it needs
     * a context item.
     * @param expr a prepared expression
     */
    public void setPreparedExpression(XQPreparedExpression expr) {
      try {
        // Whether the context item is unbound is decided once, at prepare time, so getColumnValue
        // binds the row item only for queries that need it.
        needsContextItem =
          OXQView.getPreparedExpression(expr).isContextItemUnbound();
      } catch (XQException e) {
        throw new IllegalStateException(e);
      }
      this.expr = expr;
    }
    public XQPreparedExpression getPreparedExpression() {
      return expr;
    }

    /**
     * @return the converter for the return value of the query
     */
    public PrimitiveConverter<?> getConverter() {
      return converter;
    }

    /** Does the XQuery Column.expr define the initial context item?
     * If not, this context item must be bound to it when the query is
     * executed.
     * @return true if the XQuery expression is dependent on context
     */
    public boolean needsContextItem() {
      return needsContextItem;
    }
  } // class Column

  /** XQuery expression for each column */
  Map<String, Column> table;
  /** Returned by getObjectInspector() */
  ObjectInspector rowInspector;
  /** All queries are executed with this connection and its static context */
  XQConnection con;
  /** Output row buffer. Returned by deserialize() */
  List<Object> result;
  /** Have we logged the first dynamic error? */
  boolean loggedFirstError;
  /** The table name. Makes error messages more informative */
  String tableName;

  @Override
  public void initialize(Configuration conf,
                         Properties tblProps)
      throws SerDeException {
    transferParseProperties(conf, tblProps);
    XQConnection conn = null;
    boolean prepared = false;
    try {
      conn = GenericUDFXQuery.createConnection();
      XQStaticContext sc = conn.getStaticContext();
      // Declare a wildcard variable in the static context.
      OXQView.getStaticContext(sc).declareVariable(
          OXQConstants.ANY_NAME, null);

      initializeRowInspector(tblProps, conn);

      for (Map.Entry<Object, Object> entry
             : tblProps.entrySet()) {
        String key = entry.getKey().toString();
        String value = entry.getValue().toString();
        if (key.startsWith(OXH_COLUMN_PREFIX)) {
          String colName =
            key.substring(OXH_COLUMN_PREFIX.length());
          // Table keys are lowercased, so oxh-column. names match Hive columns case-insensitively.
          // A name with no matching column fails initialization.
          Column col = table.get(colName.toLowerCase());
          if (col == null) {
            throw new SerDeException(Messages.error("OXHV0018", colName));
          }
          col.setQuery(value);
        } else if (key.startsWith(OXH_NAMESPACE_PREFIX)) {
          String prefix =
            key.substring(OXH_NAMESPACE_PREFIX.length());
          sc.declareNamespace(prefix, value);
          // An empty namespace prefix also becomes the default element namespace, matching
          // oxh-default-namespace.
          if (prefix.isEmpty()) {
            sc.setDefaultElementTypeNamespace(value);
          }
        } else if (key.equals(OXH_DEFAULT_NAMESPACE)) {
          // Properties iteration order is unspecified. If both this key and an empty-prefix
          // namespace are given, either one may end up in effect.
          sc.declareNamespace("", value);
          sc.setDefaultElementTypeNamespace(value);
        }
      }
      // The static context is installed before any expression is prepared, so namespace
      // declarations apply to every column query.
      conn.setStaticContext(sc);
      con = conn;
      // prepare each column's expression once
      for (Map.Entry<String, Column> entry : table.entrySet()) {
        String colName = entry.getKey();
        Column col = entry.getValue();
        String query = col.getQuery();

        // With no oxh-column. property, the column takes the first child element or attribute of
        // that name. For column price the query is (price | @price)[1].
        if (query == null) { // generate default query
          // The column name is pasted directly into query text, so it must be a valid NCName.
          XMLBeansUtil.validateNCName(colName); // make sure it's an NCName

          StringBuilder qb = new StringBuilder();
          qb.append("(");
          qb.append(colName);
          qb.append(" | @"); // child element or attribute
          qb.append(colName);
          qb.append(")[1]"); // first value
          query = qb.toString();
          col.setQuery(query); // update the Column

          if (LOG.isInfoEnabled()) {
            LOG.info("Generated column expression "+
                     qb.toString());
          }
        }
        XQPreparedExpression expr =
          conn.prepareExpression(query);
        col.setPreparedExpression(expr);
      }
      prepared = true;
    } catch (XQException e) {
      throw new SerDeException(e);
    } finally {
      // A failed initialization closes the connection it opened; a prepared one stays in con.
      if (!prepared && conn != null) {
        try {
          conn.close();
        } catch (XQException e) {
          // the initialization error is the one reported
        }
      }
    }

    // Allocate output buffer.
    result = new ArrayList<Object>(table.size());
    // The list is filled with nulls so that result.set(col, ...) in deserialize has an existing
    // index to replace. Setting on an empty ArrayList would throw.
    for (int n = 0; n < table.size(); n++) {
      result.add(null);
    }
    // Reset on every initialize, so each initialization logs its own first error.
    loggedFirstError = false;
  }

  /** Sets the rowInspector and table. */
  private void initializeRowInspector(Properties tblProps,
                                      XQConnection conn)
      throws SerDeException {
    table = new LinkedHashMap<String, Column>();
    tableName = tblProps.getProperty(PROP_TABLE_NAME);
    // We need to map the column TypeInfos into ObjectInspectors.
    List<String> colNames = new ArrayList<String>();
    List<ObjectInspector> inspectors =
      new ArrayList<ObjectInspector>();
    // Column names and types are paired by position. The types list must have an entry for each
    // comma-separated name.
    String[] colNameArray =
      tblProps.getProperty(PROP_COLUMNS).split(",");
    String colTypes = tblProps.getProperty(PROP_COLUMNS_TYPES);
    List<TypeInfo> types = TypeInfoUtils.getTypeInfosFromTypeString(colTypes);
    for (int colNum = 0; colNum < colNameArray.length; colNum++) {
      TypeInfo ti = types.get(colNum);
      // Only primitive Hive types are supported, and the column number in the message is 1-based.
      if (ti.getCategory() != ObjectInspector.Category.PRIMITIVE) {
        throw new SerDeException(Messages.error("OXHV0019", OXMLSerDe.class.getName(),
                                                String.valueOf(ti.getCategory()),
                                                String.valueOf(colNum+1)));
      }
      PrimitiveConverter<?> converter =
        getConverter(((PrimitiveTypeInfo)ti).getPrimitiveCategory(), conn);
      String colName = colNameArray[colNum].toLowerCase();

      // LinkedHashMap keeps the declared column order. deserialize relies on that order matching
      // the struct inspector's field order and the result index.
      table.put(colName, new Column(converter));
      colNames.add(colName);
      inspectors.add(converter.getObjectInspector());
    }
    rowInspector =
      ObjectInspectorFactory.getStandardStructObjectInspector(colNames, inspectors);
  }

  /**
   * Creates a type conversion for the Hive type.
   * @param primCat Hive primitive type
   * @param conn XQuery connection
   * @return a type conversion matching the Hive type
   * @throws SerDeException
   */
  private PrimitiveConverter<?> getConverter(PrimitiveObjectInspector.PrimitiveCategory primCat,
                                             XQConnection conn)
      throws SerDeException {
    switch (primCat) {
    case BYTE:
      return new PrimitiveConverter.TinyintConverter(conn);
    case SHORT:
      return new PrimitiveConverter.SmallintConverter(conn);
    case INT:
      return new PrimitiveConverter.IntConverter(conn);
    case LONG:
      return new PrimitiveConverter.BigintConverter(conn);
    case BOOLEAN:
      return new PrimitiveConverter.BooleanConverter(conn);
    case FLOAT:
      return new PrimitiveConverter.FloatConverter(conn);
    case DOUBLE:
      return new PrimitiveConverter.DoubleConverter(conn);
    case STRING:
      return new PrimitiveConverter.StringConverter(conn);
    // Primitive categories without a converter here are rejected when the table is initialized,
    // not when a row is read.
    default:
      throw new SerDeException(Messages.error("OXHV0020", OXMLSerDe.class.getName(),
                                              String.valueOf(primCat)));
    }
  }

  /**
   * Extracts all the serde properties from the table properties and
   * writes them to the Hadoop configuration.
   *
   * @param conf Hadoop configuration property set
   * @param tblProps table or partition properties
   * @throws SerDeException
   */
  private void transferParseProperties(Configuration conf, Properties tblProps)
      throws SerDeException {
    // With no Configuration the oxh- properties are not stored, and getLocalProps will find
    // nothing for this table.
    if (conf == null) { // nothing to write to
      return;
    }
    // Compose properties to store in the Configuration
    Properties localProps = new Properties();

    for (Object key : tblProps.keySet()) {
      String s = key.toString();
      // Only keys with the oxh- prefix are copied. Hive's own column and type properties are left
      // out.
      if (s.startsWith(OXH)) { // a local property
        localProps.setProperty(s, tblProps.getProperty(s));
      }
    }
    try {
      StringWriter writer = new StringWriter();
      // Properties.store writes text that Properties.load in getLocalProps reads back into the
      // same key/value pairs.
      localProps.store(writer, null);
      conf.set(OXH_LOCAL_PROPS, writer.toString());
    } catch (IOException e) {
      throw new SerDeException(e);
    }
  }

  /**
   * Extracts all the serde properties from the Hadoop configuration
   * into a new properties object.
   *
   * @param conf Hadoop configuration
   * @return SerDe parameters object
   * @throws IOException
   */
  public static Properties getLocalProps(Configuration conf)
      throws IOException {
    String propString = conf.get(OXH_LOCAL_PROPS);
    Properties tblProps = new Properties();
    tblProps.load(new StringReader(propString));
    return tblProps;
  }

  @Override
  public Object deserialize(Writable row)
      throws SerDeException {
    // row is an element that may have nested content.
    OXQCItem item = (OXQCItem) ((WritableXMLWrapper) row).get();
    try {
      // The row is a document; column queries are evaluated against its first child, the row
      // element.
      item = item.firstChild(); // the row's first child
    } catch (XQException e) {
      throw new SerDeException(e);
    }
    int col = 0;
    for (Map.Entry<String, Column> entry : table.entrySet()) {
      Column column = entry.getValue();
      try {
        result.set(col, getColumnValue(column, item));
      } catch (XQException e) {
        // A dynamic error yields a null value for this column, and the remaining columns are still
        // evaluated, unless reportDynamicException throws.
        result.set(col, null); // null on dynamic error!
        reportDynamicException(e, col, column);
      }
      ++col;
    }
    // The same list is returned on every call and overwritten by the next row, so callers must
    // copy values they want to keep.
    return result;
  }

  /**  Log, and possibly propagate a dynamic XQuery error.
   *
   * @param e the dynamic error
   * @param colNum the column error (0 based)
   * @param column the column definition
   * @throws SerDeException
   */
  private void reportDynamicException(XQException e, int colNum,
                                      Column column)
      throws SerDeException {
    // Only the first dynamic error for this SerDe instance is logged, unless LOG_ALL_ERRORS is
    // set. This keeps a bad column from flooding the log once per row.
    if (!loggedFirstError || SystemParameters.LOG_ALL_ERRORS) {
      String stack = StringUtils.stringifyException(e);
      LOG.error(Messages.error("OXHV0022",
                               column.getQuery(),
                               colNum+1,
                               tableName,
                               stack));
      loggedFirstError = true;
    }
    // The column is set to null before this check, so if the exception is thrown the buffer still
    // holds that null.
    if (SystemParameters.RAISE_DYNAMIC_ERRORS) {
      throw new SerDeException(e);
    }
  }

  /**
   * Returns the value of an XQuery expression applied to the data set item.
   * @param column expression
   * @param item a nested XML Document
   * @return a Hadoop column value (a Writable created by the column's
   * PrimitiveConverter)
   * @throws XQException
   */
  private Object getColumnValue(Column column, XQItem item)
      throws XQException {
    Object ret = null;
    XQPreparedExpression expr = column.getPreparedExpression();
    // Expressions that set their own context item are run without binding the row.
    if (column.needsContextItem()) {
      expr.bindItem(XQConstants.CONTEXT_ITEM, item);
    }
    XQResultSequence rs = expr.executeQuery(); // not XQItem
    try {
      ret = column.getConverter().convert(rs);
    } finally {
      // The sequence is closed right after conversion, also when it fails, because the prepared
      // expression is reused for the next row.
      rs.close(); // free rs' resources now
    }
    return ret; // ret is a Writable
  }

  @Override
  public ObjectInspector getObjectInspector() throws SerDeException {
    return rowInspector;
  }

  @Override
  public Class<? extends Writable> getSerializedClass() {
    // No serialized class is given, because this SerDe only reads.
    return null;
  }

  @Override
  public Writable serialize(Object row, ObjectInspector inspector)
      throws SerDeException {
    // Writing rows is not supported, so serialize always fails.
    throw new SerDeException(Messages.error("OXHV0021"));
  }
} // class
