package oracle.hadoop.xquery.mapred;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.hadoop.xquery.parsers.XMLStreamParameters;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Reads the elements of a file split whose names are the split names, one record each.
 * <p>
 * The split is scanned for tags byte by byte, so the file's encoding must keep ASCII markup as
 * single bytes (UTF-8, ISO-8859-x and the like); the bytes of each element are decoded with the
 * charset. An element belongs to the split in which its start tag begins and is read to its end,
 * past the end of the split if need be; an element inside a matched one is not a record of its
 * own. Comments, CDATA sections, processing instructions and declarations such as the DOCTYPE are
 * skipped. A compressed file is read whole through its codec. A split that begins inside a
 * comment, a CDATA section or a matched element cannot tell, and takes a matching tag there for a
 * record.
 * <p>
 * The key of a record is the byte offset of its start tag in the (uncompressed) file; the value
 * gets a parser over a document holding just the element, in which the split namespaces are
 * declared (on the element, unless it declares the prefix itself) and the split entities defined.
 */
public abstract class XMLStreamRecordReader<V extends XMLWrapper>
  implements RecordReader<LongWritable, V> {

  /**
   * What readMarkup found after a "<". Only a start tag leaves the rest of its tag unread.
   */
  private static final int START_TAG = 1;
  private static final int END_TAG = -1;
  private static final int OTHER_MARKUP = 0;

  private final XMLStreamParameters params;
  private final XMLInputFactory factory = XMLInputFactory.newInstance();
  private final FSDataInputStream fileIn;
  private final InputStream in;
  private final boolean compressed;
  private final long start;
  private final long end;
  /** Offset in the (uncompressed) file of the next byte to read. */
  private long pos;
  /** The bytes of the element being read, or null between elements. */
  private ByteArrayOutputStream record;
  /** The internal DTD subset that defines the split entities, or null when there are none. */
  private String entityDeclarations;
  /** The declaration of each split namespace, by a pattern that finds it on a start tag. */
  private final Map<Pattern, String> namespaceDeclarations = new LinkedHashMap<Pattern, String>();
  /** The byte read last, or -1 at the end of the file. */
  private int last;

  protected XMLStreamRecordReader(XMLStreamParameters params) throws IOException {
    this.params = params;
    FileSplit split = params.getSplit();
    Path file = split.getPath();
    fileIn = file.getFileSystem(params.getJob()).open(file);
    CompressionCodec codec = new CompressionCodecFactory(params.getJob()).getCodec(file);
    compressed = codec != null;
    start = split.getStart();
    // A compressed stream cannot seek, so it is read from its first byte, and every element in it
    // belongs to this split.
    if (compressed) {
      in = new BufferedInputStream(codec.createInputStream(fileIn));
      end = Long.MAX_VALUE;
    } else {
      // Seek before wrapping, because the buffer reads on from wherever the file stream stands.
      fileIn.seek(start);
      in = new BufferedInputStream(fileIn);
      end = start + split.getLength();
    }
    pos = start;
    // Entity e with value E gives ' [<!ENTITY e "E">]>', which setValue puts after "<!DOCTYPE "
    // and the element name. A "%" or a double quote in a value becomes a character reference,
    // since inside the literal it would start a parameter entity reference or end the value.
    if (!params.getSplitEntities().isEmpty()) {
      StringBuilder subset = new StringBuilder(" [");
      for (Map.Entry<String, String> entity : params.getSplitEntities().entrySet()) {
        subset.append("<!ENTITY ").append(entity.getKey()).append(" \"")
          .append(entity.getValue().replace("%", "&#37;").replace("\"", "&#34;")).append("\">");
      }
      entityDeclarations = subset.append("]>").toString();
    }
    // Prefix "" declares the default namespace. The pattern needs whitespace before the attribute
    // and "=" after it, so " xmlns=" is never taken for " xmlns:p=". Prefix p bound to urn:p gives
    // ' xmlns:p="urn:p"'.
    for (Map.Entry<String, String> ns : params.getSplitNamespaces().entrySet()) {
      String attribute = ns.getKey().isEmpty() ? "xmlns" : "xmlns:" + ns.getKey();
      namespaceDeclarations.put(Pattern.compile("\\s" + Pattern.quote(attribute) + "\\s*="),
          " " + attribute + "=\"" + ns.getValue().replace("&", "&amp;").replace("\"", "&quot;") + "\"");
    }
  }

  /**
   * Content of elements with other names is still scanned, so a split element nested inside one is
   * a record.
   */
  @Override
  public synchronized boolean next(LongWritable key, V value) throws IOException {
    for (int b = read(); b >= 0; b = read()) {
      if (b != '<') {
        continue;
      }
      // pos is already past the "<".
      long tagStart = pos - 1;
      // A tag that begins at or past the end of the split belongs to the next split. One that
      // begins before the end is read in full here.
      if (tagStart >= end) {
        return false;
      }
      if (readMarkup() != START_TAG) {
        continue;
      }
      // The "<" and the first name byte were read before recording began, so they are written by
      // hand.
      record = new ByteArrayOutputStream();
      record.write('<');
      record.write(last);
      String name = readName();
      if (!isSplitName(name)) {
        record = null;
        // A name that ends at ">" has already closed its tag. Any other ending leaves attributes
        // or "/>" to skip.
        if (last != '>') {
          skipTag();
        }
        continue;
      }
      int startTagLength = readElement();
      byte[] element = record.toByteArray();
      record = null;
      key.set(tagStart);
      setValue(value, name, element, startTagLength);
      params.getReporter().progress();
      return true;
    }
    return false;
  }

  /** Reads the rest of an element name, and the byte after it. */
  private String readName() throws IOException {
    int b;
    do {
      b = read();
    } while (b >= 0 && b != '>' && b != '/' && !Character.isWhitespace(b));
    // The record holds "<", the name and the byte that ended it, so "<item " gives "item".
    byte[] bytes = record.toByteArray();
    return new String(bytes, 1, bytes.length - 2, params.getCharset());
  }

  /** Whether the name, its prefix resolved through the split namespaces, is a split name. */
  private boolean isSplitName(String name) {
    // Only the split namespaces resolve a prefix, not the file's own declarations. A prefix
    // missing from the map never matches.
    int colon = name.indexOf(':');
    String uri = params.getSplitNamespaces().get(colon < 0 ? "" : name.substring(0, colon));
    if (uri == null && colon >= 0) {
      return false;
    }
    return params.getSplitNames().contains(new QName(uri == null ? "" : uri, name.substring(colon + 1)));
  }

  /**
   * Reads a matched element to its end tag, past the end of the split if need be.
   * @return the length in bytes of its start tag
   */
  private int readElement() throws IOException {
    // last is ">" (content follows), "/" (empty only if ">" comes next) or whitespace (skipTag
    // tells whether the tag ended with "/>").
    boolean empty = last == '>' ? false : last == '/' ? read() == '>' : skipTag();
    int startTagLength = record.size();
    // depth counts open elements of any name. A nested "/>" tag leaves depth unchanged.
    for (int depth = empty ? 0 : 1; depth > 0;) {
      int b = read();
      if (b < 0) {
        // pos less the bytes recorded is the offset of the element's "<".
        throw new IOException("Unexpected end of file in the element at " + (pos - record.size())
                              + " of " + params.getSplit().getPath());
      } else if (b != '<') {
        continue;
      }
      int markup = readMarkup();
      if (markup == END_TAG) {
        depth--;
      } else if (markup == START_TAG && !skipTag()) {
        depth++;
      }
    }
    return startTagLength;
  }

  private void setValue(V value, String name, byte[] element, int startTagLength)
      throws IOException {
    Charset charset = params.getCharset();
    String startTag = new String(element, 0, startTagLength, charset);
    StringBuilder document = new StringBuilder();
    if (entityDeclarations != null) {
      document.append("<!DOCTYPE ").append(name).append(entityDeclarations);
    }
    // This is "<" plus the name, counted in characters: "<p:item" is 7, and missing declarations
    // go right after it.
    int afterName = 1 + name.length();
    document.append(startTag, 0, afterName);
    for (Map.Entry<Pattern, String> declaration : namespaceDeclarations.entrySet()) {
      if (!declaration.getKey().matcher(startTag).find()) {
        document.append(declaration.getValue());
      }
    }
    document.append(startTag, afterName, startTag.length());
    // startTagLength falls just after ">", so no multibyte character is cut in two.
    document.append(new String(element, startTagLength, element.length - startTagLength, charset));
    try {
      // set must take all it needs from the parser, which is closed right after.
      XMLStreamReader parser = factory.createXMLStreamReader(new StringReader(document.toString()));
      value.set(parser);
      parser.close();
    } catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads what follows "&lt;": skips a comment, CDATA section, processing instruction, declaration
   * or end tag; of a start tag, reads the first byte only.
   */
  private int readMarkup() throws IOException {
    int b = read();
    if (b == '!') {
      skipDeclaration();
    } else if (b == '?') {
      skipPast("?>");
    } else if (b == '/') {
      skipTag();
      return END_TAG;
    } else if (b >= 0) {
      return START_TAG;
    }
    return OTHER_MARKUP;
  }

  /** Skips to the end of a tag, past quoted values; tells whether it ended with "/>". */
  private boolean skipTag() throws IOException {
    // previous starts at last, so a "/" read before this call still counts. A ">" inside quotes
    // does not end the tag.
    int previous = last;
    for (int b = read(); b >= 0; b = read()) {
      if (b == '"' || b == '\'') {
        skipQuoted(b);
      } else if (b == '>') {
        return previous == '/';
      }
      previous = b;
    }
    return false;
  }

  /** Skips what follows "&lt;!": a comment, a CDATA section or a declaration such as DOCTYPE. */
  private void skipDeclaration() throws IOException {
    // After "<!" a single "-" means a comment and "[" a CDATA section. Other declarations end at a
    // ">" outside brackets and quotes, so an internal DTD subset is skipped whole.
    int b = read();
    if (b == '-') {
      skipPast("-->");
    } else if (b == '[') {
      skipPast("]]>");
    } else {
      for (int brackets = 0; b >= 0 && (b != '>' || brackets > 0); b = read()) {
        if (b == '[') {
          brackets++;
        } else if (b == ']') {
          brackets--;
        } else if (b == '"' || b == '\'') {
          skipQuoted(b);
        }
      }
    }
  }

  /** Skips a quoted value, to its closing quote. */
  private void skipQuoted(int quote) throws IOException {
    for (int b = read(); b >= 0 && b != quote; b = read()) {
    }
  }

  private void skipPast(String terminator) throws IOException {
    // tail holds the last bytes read, and the terminator is found once they equal it. At the end
    // of the file the skip simply stops.
    byte[] wanted = terminator.getBytes("US-ASCII");
    byte[] tail = new byte[wanted.length];
    for (int b = read(); b >= 0; b = read()) {
      System.arraycopy(tail, 1, tail, 0, tail.length - 1);
      tail[tail.length - 1] = (byte) b;
      if (Arrays.equals(tail, wanted)) {
        return;
      }
    }
  }

  /**
   * Each byte counts in pos and is copied into record while an element is being read.
   */
  private int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      pos++;
      if (record != null) {
        record.write(b);
      }
    }
    last = b;
    return b;
  }

  @Override
  public LongWritable createKey() {
    return new LongWritable();
  }

  @Override
  public synchronized long getPos() throws IOException {
    return pos;
  }

  /** The share of the split read; for a compressed file, of its compressed bytes. */
  @Override
  public synchronized float getProgress() throws IOException {
    // The share is capped at 1 because an element begun in the split is read past its end. A
    // zero-length split counts as done.
    long length = params.getSplit().getLength();
    long read = compressed ? fileIn.getPos() - start : pos - start;
    return length == 0 ? 1.0f : Math.min(1.0f, read / (float) length);
  }

  @Override
  public synchronized void close() throws IOException {
    in.close();
  }
}
