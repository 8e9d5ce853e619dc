/*
 * Stand-in for the XQuery engine's serialization parameters; see OXQDataSource and README.md.
 */
package oracle.xml.xquery;

import java.util.Properties;

import oracle.xml.xquery.xqjimpl.OXQCSerializationParameters;

public class OXQSerializationParameters {

  private String method = "xml";

  public void setMethod(String method) {
    this.method = method;
  }

  /** The engine's binary XDM format is written as plain XML text, which Saxon reads back. */
  public Properties createProperties() {
    Properties properties = new Properties();
    properties.setProperty("method",
        OXQCSerializationParameters.METHOD_ORACLE_XDM.equals(method) ? "xml" : method);
    return properties;
  }
}
