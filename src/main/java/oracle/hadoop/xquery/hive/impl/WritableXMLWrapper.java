/*
 * Wraps one XQuery document item so Hadoop can move it between tasks. The constructor opens a
 * connection and prepares XDM serialization properties, and both are kept for the object's
 * lifetime. A document enters through set, from a parser, or through readFields, from bytes. write
 * encodes it as a length-prefixed XDM byte block that readFields turns back into an item. write
 * needs set or readFields to run first, because document starts out null.
 */
package oracle.hadoop.xquery.hive.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;

import oracle.hadoop.xquery.mapred.XMLWrapper;
import oracle.xml.xquery.OXQDataSource;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQSerializationParameters;
import oracle.xml.xquery.OXQView;
import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

import org.apache.hadoop.io.Writable;

/**
 * Implements Writable and XMLWrapper so that query results from a XQuery script 
 * can be inspected by a Hive expression and also be written to output by Hive.
 */
public final class WritableXMLWrapper implements XMLWrapper, Writable {

  XQItem document;
  XQConnection con;
  Properties serProps;

  public WritableXMLWrapper() {
    try {
      // set and readFields both build items through this connection.
      con = new OXQDataSource().getConnection();
      OXQSerializationParameters ps =
        OXQView.getConnection(con).createSerializationParameters();
      ps.setMethod(OXQCSerializationParameters.METHOD_ORACLE_XDM);
      serProps = ps.createProperties();
    } catch (XQException xqe) {
      throw new IllegalStateException(xqe);
    }
  }

  public void set(XMLStreamReader parser) throws IOException {
    try {
      document = con.createItemFromDocument(parser, null);
    } catch (XQException xqe) {
      throw new IOException(xqe);
    }
  }

  public XQItem get() {
    return document;
  }

  public void readFields(DataInput in) throws IOException {
    // Reads the 4-byte length that write puts first, then exactly that many bytes. A 120-byte item
    // therefore takes 124 bytes on the stream.
    int length = in.readInt();
    byte[] buffer = new byte[length];
    in.readFully(buffer);
    OXQEntity entity =
      new OXQEntity(buffer, "application/vnd.oracle.xml+xdm");
    try {
      document = OXQView.getDataFactory(con).
          createItemFromDocument(entity, null);
    } catch (XQException xqe) {
      throw new IOException(xqe);
    }
  }

  public void write(DataOutput out) throws IOException {
    // The item is buffered in memory first because its length must be written before its bytes.
    ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    try {
      document.writeItem(serialized, serProps);
    } catch (XQException xqe) {
      throw new IOException(xqe);
    }
    serialized.close();
    byte[] data = serialized.toByteArray();
    out.writeInt(data.length);
    out.write(data);
  }

}
