/*
 * Stand-in for the XQuery engine's entity (bytes with a media type); see OXQDataSource and
 * README.md.
 */
package oracle.xml.xquery;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OXQEntity {

  private final byte[] data;

  /**
   * The media type is dropped here, unlike the engine's entity, which keeps it.
   */
  public OXQEntity(byte[] data, String mediaType) {
    this.data = data;
  }

  InputStream getInputStream() {
    return new ByteArrayInputStream(data);
  }
}
