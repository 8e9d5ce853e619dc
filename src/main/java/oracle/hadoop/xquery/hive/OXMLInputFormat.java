package oracle.hadoop.xquery.hive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.hadoop.xquery.hive.impl.Messages;
import oracle.hadoop.xquery.hive.impl.WritableXMLWrapper;
import oracle.hadoop.xquery.mapred.XMLStreamRecordReader;
import oracle.hadoop.xquery.parsers.ConfigurationUtil;
import oracle.hadoop.xquery.parsers.XMLStreamParameters;
import oracle.xml.xquery.context.NamespaceContext;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.hive.ql.plan.PartitionDesc;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Input format for mapping XML files to Hive tables.
 */
public final class OXMLInputFormat
  extends FileInputFormat<LongWritable, WritableXMLWrapper>
  implements JobConfigurable {
  /**
   * Used for checking file types
   */
  CompressionCodecFactory codecFactory;

  /**
   * Creates an XML record reader for splitting the given file split into
   * individual records.
   * The main tasks is to instantiate and configure the parsers and handlers
   * that do the actual work.
   * 
   * @param split file split to be mapped 
   * @param job job description
   * @param reporter progress report handle for map reduce
   * @throws IOException if split cannot be read
   */
  public RecordReader<LongWritable, WritableXMLWrapper> 
    getRecordReader
    (InputSplit split, JobConf job,Reporter reporter) 
      throws IOException {

    // Transfer MapRed parameters to the internal mapper structures
    final XMLStreamParameters xmlParameters = 
      XMLStreamParameters.fromMapred((FileSplit)split, reporter, job);
    // Split parameters from the Hive plan or serde properties are applied after the MapReduce
    // defaults, so they override them.
    extractHiveConfiguration(job, (FileSplit)split, xmlParameters);

    // Each record value is a fresh WritableXMLWrapper created by the reader framework.
    return new XMLStreamRecordReader<WritableXMLWrapper>(xmlParameters) {
      @Override
      public WritableXMLWrapper createValue() {
        return new WritableXMLWrapper();
      }
    };
  }

  
  /**
   * Retrieves configuration information for the mapping. 
   * The configuration information comes from the Hive plan when one is
   * available and from the local serde properties otherwise.
   * 
   * @param job job information to retrieve
   * @param split physical file split to be mapped
   * @param xmlParameters parameters for driving split parsing 
   * @throws IOException when the information cannot be retrieved from HDFS
   */
  private void extractHiveConfiguration
    (JobConf job, FileSplit split, XMLStreamParameters xmlParameters) 
    throws IOException {
    MapredWork mapRedWork = getMapRedWork(job);
    // Without a plan, for example in local execution, the mapping comes from the serde's local
    // properties instead of a partition.
    if(mapRedWork == null) {
      Properties props = OXMLSerDe.getLocalProps(job);
      setParams(xmlParameters, props);
    }
    else {
      extractHiveConfigurationMR(job, split, mapRedWork, xmlParameters);
    }
  }

  
  /**
   * Retrieves the map reduce plan when one is configured.
   * @param job job to inspect
   * @return the plan or null
   */
  private MapredWork getMapRedWork(JobConf job) {
    MapredWork mapredWork = null;
    // The plan is loaded only when the PLAN variable is set and non-empty; otherwise null is
    // returned.
    String planFileName = HiveConf.getVar(job, HiveConf.ConfVars.PLAN);
    if ((planFileName != null) && !"".equals(planFileName)) {
      mapredWork = Utilities.getMapRedWork(job);
    }
    return mapredWork;
  }


  /**
   * Retrieves configuration information for the mapping from the
   * partition of the Hive plan that holds the split.
   * 
   * @param job job information to retrieve
   * @param split physical file split to be mapped
   * @param mapredWork Hive plan
   * @param xmlParameters parameters for driving split parsing 
   * @throws IOException when the information cannot be retrieved from HDFS
   */
  private void extractHiveConfigurationMR
    (JobConf job,
     FileSplit split, MapredWork mapredWork, 
     XMLStreamParameters xmlParameters) 
    throws IOException {
    // determine which path corresponds to the current split
    Path filePath = split.getPath();
    // Qualify the path with scheme and authority so it can equal the qualified partition paths in
    // the plan.
    filePath = 
      split.getPath().getFileSystem(job).makeQualified(filePath);

    // The first partition whose path is the split path or one of its ancestors wins; if none
    // matches, xmlParameters is left unchanged.
    for(Map.Entry<Path, PartitionDesc> pathToPartitionInfo :
        HiveCompatibility.getPathToPartitionInfo(mapredWork).entrySet()) {
      if(!contains(pathToPartitionInfo.getKey(), filePath)) {
        continue;
      }

      final PartitionDesc partitionDesc = pathToPartitionInfo.getValue();
      // fall back to the table properties when the partition has no mapping
      Properties props = partitionDesc.getProperties();
      // Partition properties are used only if they hold oxh-elements; otherwise all settings come
      // from the table, not a mix of both.
      if(!props.containsKey("oxh-elements")) {
        props = partitionDesc.getTableDesc().getProperties();
      }
      setParams(xmlParameters, props);
      break;
    }
  }

  
  /**
   * Checks whether a target directory is in the search path.
   * 
   * @param parent top directory of search
   * @param child directory to find
   * @return true when a match is found
   */
  private boolean contains(Path parent, Path child) {
    // Walks from the child up to the root; for parent /t and child /t/p=1/f.xml it checks
    // /t/p=1/f.xml, /t/p=1, then /t and returns true.
    for(Path scan = child; scan != null; scan = scan.getParent()) {
      if(parent.equals(scan)) {
        return true;
      }
    }

    return false;
  }
  
  /*
   * Transfers the mapped information to the xmlParameters parse driver.
   * 
   * @param xmlParameters parameters to configure
   * @param props table properties holding mapping information
   * @throws IOException when the mapping information cannot be parsed
   */
  private void setParams(XMLStreamParameters xmlParameters, Properties props) 
    throws IOException {
    String            elements   = null;
    Map<String,String>  namespaces = new HashMap<String,String>();
    Map<String,String>  entities   = 
      new HashMap<String, String>();
    
    // Keys are matched exactly or by prefix; unknown keys are ignored. For example oxh-namespace.a
    // maps prefix "a", and oxh-entity.e maps entity "e".
    for(Map.Entry<Object, Object> field : props.entrySet()) {
      String prop = field.getKey().toString();
      if("oxh-elements".equals(prop)) {
        elements = field.getValue().toString();
      } 
      else if("oxh-charset".equals(prop)) {
        // An unknown charset name throws an unchecked exception from Charset.forName rather than
        // IOException.
        xmlParameters.setCharset(Charset.forName(field.getValue().toString()));
      }
      else if(prop.startsWith("oxh-namespace.")) {
        namespaces.put(
          prop.substring("oxh-namespace.".length()), 
          field.getValue().toString());
      }
      else if(prop.equals("oxh-default-namespace")) {
        // The empty prefix stands for the default namespace; if oxh-namespace. with nothing after
        // it is also set, whichever comes later in iteration wins.
        namespaces.put("", field.getValue().toString());
      }
      else if(prop.startsWith("oxh-entity.")) {
                entities.put(
                        prop.substring("oxh-entity.".length()), 
                        field.getValue().toString());
      }
    }
    // The context is built even with no namespaces, so element names without a prefix still
    // resolve.
    NamespaceContext nsContext = NamespaceContext.newInstance(null);
    if(namespaces.size() > 0) {
      for(Map.Entry<String,String> ns : namespaces.entrySet()) {
        String prefix = ns.getKey();
        String uri = ns.getValue();
        // Every declared prefix is registered before element names are resolved, so prefixed names
        // in oxh-elements can refer to them.
        nsContext.addNamespace(BasicTokenFactory.INSTANCE.createNamespace(prefix,uri));
      }
      // The split namespaces and entities are set only when some were declared, so otherwise the
      // existing values stay.
      xmlParameters.setSplitNamespaces(namespaces);
    }
    if(entities.size() > 0) {
      xmlParameters.setSplitEntities(entities);
    }
    // Runs last because element names are resolved against the namespace context built above.
    setElements(xmlParameters, elements, nsContext);
  }

  
  /**
   * Validates and transfers the mapping information about elements to 
   * search for.
   * 
   * @param xmlParameters parameters to configure
   * @param elements comma separated list of element names in qualified form
   * @param nsContext namespace context for prefix resolution
   * @throws IOException when the elements are improperly formatted
   */
  private void setElements
    (XMLStreamParameters xmlParameters, 
     String elements, NamespaceContext nsContext)
    throws IOException {
    List<String> elementList = null;
    if(elements != null) {
      elementList = 
        ConfigurationUtil.decode(elements, ',');
    }
    
    // oxh-elements is required: a missing or empty list fails the reader with error OXHV0017.
    if((elementList == null)||(elementList.size() == 0)) {
      throw new IOException
        (Messages.error
         ("OXHV0017", 
           "oxh-elements"));
    }
    
    // A set drops duplicate names, so listing the same element twice has no effect.
    Set<QName> qNames = new HashSet<QName>();
    for(String element : elementList) {
      QNameToken qNameToken;
      try {
        // Whitespace around each name is trimmed, so "a, b" yields "a" and "b"; an unknown prefix
        // becomes an IOException.
        qNameToken = nsContext.resolveQName(element.trim());
      } catch (XQueryException xqe) {
        throw new IOException(xqe);
      }
      qNames.add(qNameToken.asQName());
    }

    xmlParameters.setSplitNames(qNames);
  }
  
  
  @Override
  public void configure(JobConf job) {
    // Must run before isSplitable, which reads codecFactory.
    codecFactory = new CompressionCodecFactory(job);
  }

  /**
   * Compressed files are not split.
   */
  @Override
  protected boolean isSplitable(FileSystem fs, Path filePath) {
    // A file with a recognized compression suffix, such as .gz, is read whole by one task.
    return codecFactory.getCodec(filePath) == null;
  }
}
