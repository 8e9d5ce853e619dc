/*
 * Stand-in for the XQuery engine's serialization constants; see OXQSerializationParameters and
 * README.md.
 */
package oracle.xml.xquery.xqjimpl;

public final class OXQCSerializationParameters {

  /** The engine's binary XDM format; the stand-in writes plain XML instead. */
  public static final String METHOD_ORACLE_XDM = "oracle-xdm";

  private OXQCSerializationParameters() {
  }
}
