/*
 * Makes the XML table read-only. Each write path either fails at once or fails on the first row,
 * each time with a new IOException built from the OXHV0021 message.
 */
package oracle.hadoop.xquery.hive;

import java.io.IOException;
import java.util.Properties;

import oracle.hadoop.xquery.hive.impl.Messages;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

/**
 * Prevents writes to the XML table.
 */
public class OXMLOutputFormat
  implements HiveOutputFormat<WritableComparable<?>, Writable> {

  /**
   * Returns a Hive writer that rejects every row.
   */
  @Override
  public FileSinkOperator.RecordWriter getHiveRecordWriter
    (JobConf job, Path outputPath,
     Class<? extends Writable> valueClass, boolean isCompressed,
     Properties tableProperties, Progressable progress)
    throws IOException {
    // Creating the writer succeeds and only write fails, so an insert that produces no rows
    // finishes without error.
    return new FileSinkOperator.RecordWriter() {
      @Override
      public void write(Writable writable) throws IOException {
        throw error();
      }

      // Nothing is opened, so close has nothing to release, whether aborted or not.
      @Override
      public void close(boolean abort) throws IOException {
      }
    };
  }


  /**
   * Always fails, as writing is not supported.
   */
  @Override
  public RecordWriter<WritableComparable<?>, Writable>
    getRecordWriter(FileSystem ignored, JobConf job, String name,
                    Progressable prog) throws IOException {
    throw error();
  }


  /**
   * Accepts any output specification.
   */
  @Override
  public void checkOutputSpecs(FileSystem ignored, JobConf job)
    throws IOException {
  }


  /**
   * Builds a new exception on each call, so each failure carries its own stack trace.
   */
  private IOException error() {
    return new IOException(Messages.error("OXHV0021"));
  }
}
