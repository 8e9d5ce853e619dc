/*
 * Stand-in for the last step of Hive's own `hive` script, run by stubs/hive (see README.md).
 * Hive 2.1.1 casts its class loader to java.net.URLClassLoader, which the application class loader
 * is not on Java 9 and later; so Hive's CLI runs here in a URLClassLoader over the class path.
 */
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class HiveLauncher {
  public static void main(String[] args) throws Exception {
    List<URL> urls = new ArrayList<URL>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(new File(entry).toURI().toURL());
    }
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    loader.loadClass("org.apache.hadoop.hive.cli.CliDriver").getMethod("main", String[].class)
      .invoke(null, (Object) args);
  }
}
