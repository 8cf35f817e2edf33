package com.ibm.autopd.anttasks.sharedelements.ihs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Reads an IHS "httpd.conf" file and publishes the included files, the mime
 * types file, the access files and the WebSphere plugin config files it
 * refers to as project properties.
 */
public class ProcessIHSConfig extends Task {

  //Static Variables
  private static final String Copyright = "(C) COPYRIGHT Example Corp., 2004, 2005. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  /**
   * "httpd.conf" file location.
   */
  private String inputFile;

  private String outputProperty;

  private String outputProperty2;

  private String outputProperty3;

  private String outputProperty4;

  /**
   * The name to be used for "accessfilename" directive in the "httpd.conf"
   * file.
   */
  private String accessFileName;

  /**
   * The "webspherepluginconfig" file name retrieved from the "httpd.conf" file.
   */
  private String webspherePlugin;

  /**
   * Delimiter to be used to separate one include property entry from another.
   */
  private String delimiter = ">";

  private String output;

  /**
   * the top directory of that IHS installation.
   */
  private String root;

  /**
   * the operating system that the IHS is installed on.
   */
  private String os = "windows";

  /**
   * All of the 'access files' that are found.
   */
  private String accessFiles;

  /**
   * Filter for retrieving the correct files.
   */
  private FileFilter filter;

  /**
   * Stores the directories that match a given filter.
   */
  private Vector directoriesMatchingFilter = new Vector();

  /**
   * Collects the file listing built while expandFileList() runs.
   */
  private String expandOutput;

  private int includeNumber = 0;

  private int pluginNumber = 0;

  private String pluginFiles;

  /**
   * Parses the config file and sets the output properties.
   */
  public void execute() throws BuildException {
    // These fields are reset at the start of each run, but includeNumber, pluginNumber and
    // directoriesMatchingFilter are not, so they carry over if the task runs again.
    accessFiles = "";
    pluginFiles = "";
    output = "";
    webspherePlugin = "";
    accessFileName = ".htaccess";

    String mimeTypes = root + "/conf/mime.types";

    if (os.equals("windows")) {
      inputFile = inputFile.replace('/', '\\');
    }
    else {
      inputFile = inputFile.replace('\\', '/');
    }

    try {
      BufferedReader configIn = new BufferedReader(new FileReader(inputFile));
      String line = "";

      while ((line = configIn.readLine()) != null) {
        // The directive test is a case-insensitive prefix check, so any line that starts with
        // "include" matches, even one whose keyword is longer. substring(7) removes exactly the
        // keyword length.
        if (line.toLowerCase().trim().startsWith("include")) {
          String includeString = line.trim().substring(7).trim().replace('\\',
              '/');
          // A single pair of surrounding quotes is removed. Quotes that appear only at one end are
          // kept.
          if (includeString.startsWith("\"") && includeString.endsWith("\"")) {
            includeString = includeString.substring(1, includeString.length()
                - 1);
          }
          includeNumber++;
          processIncludeFile(includeString);
        }
        else if (line.toLowerCase().trim().startsWith("typesconfig")) {
          mimeTypes = line.trim().substring(11).trim().replace('\\', '/');
          if (mimeTypes.startsWith("\"") && mimeTypes.endsWith("\"")) {
            mimeTypes = mimeTypes.substring(1, mimeTypes.length() - 1);
          }
          // The TypesConfig value is always placed under root, even when it is already an absolute
          // path.
          mimeTypes = root + "/" + mimeTypes;
        }
        else if (line.toLowerCase().trim().startsWith("accessfilename")) {
          accessFileName = line.trim().substring(14).trim();
          if (accessFileName.startsWith("\"") && accessFileName.endsWith("\"")) {
            accessFileName = accessFileName.substring(1,
                accessFileName.length() - 1);
          }
        }
        else if (line.toLowerCase().trim().startsWith("webspherepluginconfig")) {
          this.webspherePlugin = line.trim().substring(21).trim();
          if (webspherePlugin.startsWith("\"") && webspherePlugin.endsWith("\"")) {
            webspherePlugin = webspherePlugin.substring(1,
                webspherePlugin.length() - 1);
          }
          if (os.equals("windows")) {
            webspherePlugin = webspherePlugin.replace('/', '\\');
          }
          else {
            webspherePlugin = webspherePlugin.replace('\\', '/');
          }
          // The plugin counter keeps running across the main file and all included files, so the
          // numbers are unique across the whole config.
          pluginNumber++;
          if (pluginFiles.equals("")) {
            pluginFiles += webspherePlugin + "\"" + pluginNumber;
          }
          else {
            pluginFiles += delimiter + webspherePlugin + "\"" + pluginNumber;
          }
        }
      }
      configIn.close();

      // The access file search walks all of root, and it runs only when its output property has
      // been requested.
      if (outputProperty3 != null) {
        File rootDir = new File(root);
        findAccessFiles(rootDir);
      }
    }
    catch (IOException IOE) {
      throw new BuildException(IOE);
    }

    getProject().setProperty(outputProperty, output);
    if (outputProperty2 != null) {
      getProject().setProperty(outputProperty2, mimeTypes);
    }
    if (outputProperty3 != null) {
      getProject().setProperty(outputProperty3, accessFiles);
    }
    if (outputProperty4 != null) {
      getProject().setProperty(outputProperty4, pluginFiles);
    }
  }

  private void processIncludeFile(String input) throws IOException {
    TreeSet files = expandFileList(input);

    for (Iterator iter = files.iterator(); iter.hasNext();) {
      String currentPath = (String) iter.next();

      // Each entry is written as path + '"' + the include number, so include files can be told
      // apart even when one pattern expands to several paths. For example, the first Include
      // producing a.conf and b.conf gives 'a.conf"1>b.conf"1'.
      if (this.output.equals("")) {
        this.output += currentPath + "\"" + includeNumber;
      }
      else {
        this.output += delimiter + currentPath + "\"" + includeNumber;
      }
    }

    // The nested files are read only after all of this include's paths are in the output. A nested
    // Include is therefore listed after its parent's paths, with a higher number.
    for (Iterator iter = files.iterator(); iter.hasNext();) {
      String currentPath = (String) iter.next();

      BufferedReader configIn = new BufferedReader(new FileReader(currentPath));
      String line = "";

      while ((line = configIn.readLine()) != null) {
        if (line.toLowerCase().trim().startsWith("include")) {
          String includeString = line.trim().substring(7).trim().replace('\\',
              '/');
          // An empty Include argument is skipped here, but it is not skipped in the main file.
          if (includeString.length() > 0) {
            if (includeString.startsWith("\"") && includeString.endsWith("\"")) {
              includeString = includeString.substring(1, includeString.length()
                  - 1);
            }
            includeNumber++;
            processIncludeFile(includeString);
          }
        }
        else if (line.toLowerCase().trim().startsWith("webspherepluginconfig")) {
          this.webspherePlugin = line.trim().substring(21).trim();
          if (webspherePlugin.startsWith("\"") && webspherePlugin.endsWith("\"")) {
            webspherePlugin = webspherePlugin.substring(1,
                webspherePlugin.length() - 1);
          }
          if (os.equals("windows")) {
            webspherePlugin = webspherePlugin.replace('/', '\\');
          }
          else {
            webspherePlugin = webspherePlugin.replace('\\', '/');
          }
          pluginNumber++;
          if (pluginFiles.equals("")) {
            pluginFiles += webspherePlugin + "\"" + pluginNumber;
          }
          else {
            pluginFiles += delimiter + webspherePlugin + "\"" + pluginNumber;
          }
        }
      }
    }
  }

  /**
   * Recurses through the directory structure to find files named
   * accessFileName.
   */
  private void findAccessFiles(File rootDir) {
    // listFiles returns null for a directory that cannot be read, and this loop would then throw.
    File[] currentList = rootDir.listFiles();

    for (int i = 0; i < currentList.length; i++) {
      if (currentList[i].isDirectory()) {
        findAccessFiles(currentList[i]);
      }
      else {
        // Only names that equal accessFileName exactly count, and the last AccessFileName in the
        // config wins.
        if (currentList[i].getName().equals(accessFileName)) {
          if (accessFiles.equals("")) {
            accessFiles += currentList[i].getAbsolutePath();
          }
          else {
            accessFiles += delimiter + currentList[i].getAbsolutePath();
          }
        }
      }
    }
  }

  /**
   * Accepts a wildcard pattern for a file name to expand. Uses FullPathFilter
   * as a helper object to perform the filter and expansion. Will recursively
   * process any directories that match the wildcard pattern. Starts from the
   * directory before the first wildcard.
   * 
   * @param input
   *          The wildcard pattern to be expanded.
   */
  TreeSet expandFileList(String input) {
    expandOutput = "";
    //a relative input gets the root added to the front.
    String filter = null;

    // An os value other than "windows" or "unix" leaves filter null, and the indexOf call below
    // then throws a NullPointerException.
    if ("windows".equals(os)) {
      //this case, input should have already have '\' replaced by '/'.

      if (input.indexOf(':') == -1) {
        //need to add root once.
        filter = replaceBackSlashes(root) + "/" + replaceBackSlashes(input);
      }
      else {
        //root is already in the front, just need to replace '\' with '/'
        filter = replaceBackSlashes(input);
      }
    }
    else if ("unix".equals(os)) {

      if (!input.startsWith("/")) {
        filter = root + "/" + input;
      }
      else {
        filter = input;
      }
    }

    //Modify the filter and cut off pieces that start with a wildcard character.    
    int asteriskIndex = filter.indexOf('*');
    int questionMarkIndex = filter.indexOf('?');
    int braketIndex = filter.indexOf('[');
    // With no wildcard the cut sits at the last character, so a plain path still keeps its own
    // parent as the base directory.
    int cutIndex = filter.length() - 1;

    if (asteriskIndex != -1) {
      cutIndex = asteriskIndex;
    }
    if (questionMarkIndex != -1 && questionMarkIndex < cutIndex) {
      cutIndex = questionMarkIndex;
    }
    if (braketIndex != -1 && braketIndex < cutIndex) {
      cutIndex = braketIndex;
    }
    
    String testFilter = filter.substring(0, cutIndex);

    int index = testFilter.lastIndexOf('/');
        
    String baseDir = filter.substring(0, index);

    // The filter is held in a field because processDirectory and its recursion read it instead of
    // taking it as an argument.
    this.filter = new FullPathFilter(filter);

    File directory = new File(baseDir);
    processDirectory(directory);

    TreeSet treeList = new TreeSet();
    String currentPath = "";
    if (expandOutput.length() > 0) {
      // The listing is split back on the delimiter, so a path that itself contains the delimiter
      // would be split into two entries. The TreeSet also sorts the paths and drops duplicates.
      while (expandOutput.indexOf(delimiter) != -1) {
        currentPath = expandOutput.substring(0, expandOutput.indexOf(delimiter));
        expandOutput = expandOutput
            .substring(expandOutput.indexOf(delimiter) + 1);
        treeList.add(currentPath);
      }
      treeList.add(expandOutput);
      return treeList;
    }
    return treeList;
  }

  /**
   * Adds the files in a directory that match the filter, and recurses into
   * subdirectories.
   */
  private void processDirectory(File dir) {
    // listFiles returns null when dir does not exist or cannot be read, and the loop then throws a
    // NullPointerException.
    File[] matches = dir.listFiles(filter);

    for (int i = 0; i < matches.length; i++) {
      if (!matches[i].isDirectory()) {
        if (expandOutput.equals("")) {
          expandOutput = matches[i].getAbsolutePath();
        }
        else {
          expandOutput += delimiter + matches[i].getAbsolutePath();
        }
      }
      else {
        // A matching directory is recorded before its whole tree is listed, so the unfiltered pass
        // below does not walk it a second time.
        directoriesMatchingFilter.add(matches[i]);
        processDirectoryWithoutFilter(matches[i]);
      }
    }

    // This second pass goes down into directories that did not match the glob, since files deeper
    // inside them may still match the full path pattern.
    File[] currentList = dir.listFiles();
    //process the directories that were not caught by the filter
    for (int i = 0; i < currentList.length; i++) {
      if (currentList[i].isDirectory()) {
        if (!directoriesMatchingFilter.contains(currentList[i])) {
          processDirectory(currentList[i]);
        }
      }
    }
  }

  /**
   * Adds everything that is in a directory (recursively) to the listing,
   * without filtering.
   */
  private void processDirectoryWithoutFilter(File file) {
    File[] currentList = file.listFiles();

    for (int i = 0; i < currentList.length; i++) {
      if (currentList[i].isDirectory()) {
        // Every directory reached here is recorded as well, so the outer walk skips it.
        directoriesMatchingFilter.add(currentList[i]);
        processDirectoryWithoutFilter(currentList[i]);
      }
      else {
        if (expandOutput.equals("")) {
          expandOutput = currentList[i].getAbsolutePath();
        }
        else {
          expandOutput += delimiter + currentList[i].getAbsolutePath();
        }
      }
    }
  }

  /**
   * Backslashes are replaced one at a time, from left to right, until none remain.
   */
  private static String replaceBackSlashes(String input) {
    String path = input;
    int index = path.indexOf("\\");
    String part1;
    while (index != -1) {
      part1 = path.substring(0, index);
      path = part1 + "/" + path.substring(index + 1);

      index = path.indexOf("\\");
    }
    return path;
  }

  /**
   * FullPathFilter is a FileFilter that accepts wildcard expressions to be
   * passed in so that it may process and filter out files that do not match the
   * wildcard expression.
   */
  class FullPathFilter implements FileFilter {

    private String filterString;

    private Pattern pattern;

    private Perl5Matcher matcher;

    //Creates a new instance of FullPathFilter
    FullPathFilter(String filter) {
      filterString = filter;

      try {
        //compile the filter
        GlobCompiler compiler = new GlobCompiler();
        // If compiling fails, the error is only printed and pattern and matcher stay null, so the
        // first accept call will throw.
        pattern = compiler.compile(filterString);
        matcher = new Perl5Matcher();
      }
      catch (MalformedPatternException e) {
        e.printStackTrace();
      }
    }

    public boolean accept(File file) {
      // The absolute path has its backslashes turned into '/' before matching, because the glob is
      // always built with forward slashes.
      return (matcher.matches(replaceBackSlashes(file.getAbsolutePath()),
          pattern));
    }

  } // end FullPathFilter

  public String getOutput() {
    return this.output;
  }

  public String getInputFile() {
    return inputFile;
  }

  /**
   * Sets the file that is to be processed.
   * @param inputFile The file you you want to process.
   *  
   */
  public void setInputFile(String inputFile) {
    this.inputFile = inputFile;
  }

  /**
   * Sets the operating system type.
   * @param os The type of operating system. possible values = unix and windows.
   *  
   */
  public void setOs(String os) {
    this.os = os;
  }

  /**
   * Sets the delimiter that is to be used to differentiate between one file
   * path and another. DEFAULT = ">"
   * @param delimiter The delimiter that will be used to separate file paths
   */
  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  public String getOutputProperty() {
    return outputProperty;
  }

  public void setOutputProperty(String outputProperty) {
    this.outputProperty = outputProperty;
  }

  public String getOutputProperty2() {
    return outputProperty2;
  }

  public void setOutputProperty2(String outputProperty2) {
    this.outputProperty2 = outputProperty2;
  }

  public void setOutputProperty3(String outputProperty3) {
    this.outputProperty3 = outputProperty3;
  }

  public void setOutputProperty4(String outputProperty4) {
    this.outputProperty4 = outputProperty4;
  }

  public void setRoot(String root) {
    this.root = root;
  }

}
