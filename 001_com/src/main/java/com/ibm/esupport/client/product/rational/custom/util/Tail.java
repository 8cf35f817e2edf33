package com.ibm.esupport.client.product.rational.custom.util;

import com.ibm.esupport.client.product.rational.custom.shared.internal.util.MessageUtil;
import com.ibm.esupport.client.product.rational.custom.shared.internal.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that extracts the trailing lines of a file.
 */


public class Tail extends Task {
  private static final int STANDARD_LINE_LENGTH = 80; //no. of characters in an "average" line
  private static final int FILE_LENGTH_ERROR = -1; //returned when the start position cannot be determined

  private String input = null;                          // the name of the file to read from
  private String output = null;                         // the name of the file to write to
  private String outputproperty = null;                 // the name of the property to dump the output lines to
  /**
   * Only used by the file output path; ignored when outputproperty is set.
   */
  private boolean append = false;                       // if true then just the input lines will be written to the end
  // of the file named by output
  // else if false then the file named by output gets deleted
  // (including any previous content) and replaced by the
  // output lines
  private int numlines = 0;                             // The number of trailing lines requested by the user
  private String errorproperty = "rational.custom.task.default.error";
  private RandomAccessFile randomAccessFile;            // Random access object to the file
  private long randomAccessFileLength = 0;              // Number of bytes in the file

  /**
   * Set the name of the file to read from
   * @param input String
   */
  public void setInput(String input) {
    this.input = input;
  }

  /**
   * Set the name of the file to write to
   * @param output String
   */
  public void setOutput(String output) {
    this.output = output;
  }

  /**
   * Set the number of trailing lines
   * @param numlines int
   */
  public void setNumlines(int numlines) {
    this.numlines = numlines;
  }

  /**
   * Set the name of a property to dump the lines to
   * @param outputproperty String
   */
  public void setOutputproperty(String outputproperty) {
    this.outputproperty = outputproperty;
  }

  /**
   * Set the name of a property to dump errors to
   * @param errorproperty String
   */
  public void setErrorproperty(String errorproperty) {
    // Null or empty names are ignored so errors always have a property to land in.
    if(errorproperty != null && errorproperty.length() > 0)
      this.errorproperty = errorproperty;
  }

  /**
   * set append to on or off
   */
  public void setAppend(boolean append) { this.append = append; }

  /**
   * initialise other variables
   */
  public void init() throws BuildException{
    super.init();
    // Clears the error property up front so a run that succeeds leaves it empty.
    Util.setProperty(getProject(),errorproperty,"");
  }

  /**
   * execute
   */
  public void execute() {
    // Check that numlines is a positive integer
    if(numlines <= 0){
      final String msg = MessageUtil.getMessage("input.numline.error", new Object[] {new Integer(numlines)});
      setError(msg);
      return;
    }

    // calculate the start position of the first needed line
    // and store that along with the randomaccessfile so
    // subsequent results can be provided without re-work
    long startPosition = calculateStartPosition();
    if(startPosition == FILE_LENGTH_ERROR){
      return;
    }

    // grab the output lines
    String lines = getLines(startPosition);
    closeFile();
    // If the property is defined
    // Then write to the property
    if((outputproperty != null) && !outputproperty.equals("")) {
      Util.setProperty(getProject(),outputproperty,lines);
    }
    // Else if the file is defined
    // Then write to the file
    else if((output != null) && !output.equals("")) {
      // getLines returns empty strings rather than null, so this branch is the normal path.
      if(lines != null){
        try{
          Util.createFile(output, lines, append);
        }catch(IOException ioe){
          setError(ioe.getClass().getName() + " : " + ioe.getMessage());
        }
      }else{
        final String msg = MessageUtil.getMessage("output.empty.file", new Object[] {input});
        setError(msg);
      }
    }
    // Else Property and File Output Targets not defined
    // Flag an error
    else {
      final String msg = MessageUtil.getMessage("input.outputproperty.error");
      setError(msg);
    }
    lines = null;
  }

  /**
   * Error reporting convenience method
   */
  private void setError(String msg){
    final Project project = getProject();
    // Errors are recorded in a property rather than thrown, so the build continues; a later error
    // overwrites an earlier one.
    Util.setProperty(project, errorproperty, this.getClass().getName()+" : "+msg);
  }

  /**
   * Close the file if it was successfully opened
   */
  private void closeFile(){
    if(randomAccessFile == null){
      return;
    }
    try{
      randomAccessFile.close();
    }catch(IOException ioe){
      setError(ioe.getClass().getName() + " : " + ioe.getMessage());
    }
  }

  /**
   * Convenience method for getting access to the target file.
   * Error reporting will be handled within this method for
   * subsequent operations that require the file.
   */
  private RandomAccessFile getFile() {

    // if the file hasn't yet been accessed then open it
    //
    if(randomAccessFile == null){
      try{
        randomAccessFile = new RandomAccessFile(input,"r");
      }catch(FileNotFoundException fnfe){
        final String msg = MessageUtil.getMessage("input.filenotfound.error",new Object[]{input.toString()});
        setError(fnfe.getClass().getName() + " : " + msg);
        return null;
      }
    }
    return randomAccessFile;
  }

  private long getFileLength() {
    // Zero doubles as "not yet read", so an empty file is queried again on each call; a failed
    // length() leaves it at zero.
    if(randomAccessFileLength == 0){
      final RandomAccessFile file = getFile();
      if(file != null){
        try{
          randomAccessFileLength = file.length();
        }catch(Exception e){
          setError(e.getClass().getName() + " : " + e.getMessage());
        }
      }
    }
    return randomAccessFileLength;
  }

  /**
   * Work out the position in the file where the first required line begins
   */
  private long calculateStartPosition() {

    // Define the maximum read chunk size
    // and the initial position within the file
    //
    final int chunksize = numlines * STANDARD_LINE_LENGTH;
    long currentSeekPos;
    int numNewLinesCounted = 0;

    // Do the initial access of the file
    //
    final RandomAccessFile file = getFile();
    if(file == null) { //there has been an error
      return FILE_LENGTH_ERROR;
    }
    currentSeekPos = getFileLength();

    // An empty file has no lines, so it is reported as a start-position failure and execute ends
    // without setting any output.
    if(currentSeekPos == 0){ // the file is empty, get out of here
      return FILE_LENGTH_ERROR;
    }

    // Deduce the start of the last segment file
    //
    while((numNewLinesCounted <= numlines) && currentSeekPos > 0) {

      // invariant - current seek pos always points to the start
      // of the segment to read, so base the next segment relative
      // to that position
      currentSeekPos -= chunksize;

      // if this is the last bit of file then it won't be aligned
      // to the chunksize, so change to read size to exactly match
      // the gap between the chunk start relative to current seek
      // pos and 0
      int readSize;
      if(currentSeekPos <= 0) {
        // The chunk overshot the start of the file by -currentSeekPos bytes, so shrink the read by
        // that amount; e.g. chunksize 800 and previous position 300 gives -500 here and a read of
        // 300 bytes from offset 0.
        readSize = chunksize + (int)currentSeekPos;
        currentSeekPos = 0;
      }
      else {
        readSize = chunksize;
      }

      // do the actual read of the data
      //
      try {

        file.seek(currentSeekPos);
        final byte[] container = new byte[readSize];
        file.readFully(container);

        // now count the occurrences of \n in the byte array
        //
        for(int i=0; i<readSize; i++) {
          if(container[i] == '\n') {
            numNewLinesCounted++;
          }
        }
      }
      catch(IOException ioe) {
        setError(ioe.getClass().getName() + " : " + ioe.getMessage());
        return FILE_LENGTH_ERROR;
      }
    }
    return currentSeekPos;
  }

  /**
   * Get nlines from input
   */
  private String getLines(final long startPosition){

    final RandomAccessFile file = getFile();
    final long filelength = getFileLength();

    if(filelength==0){
      return "";
    }

    final long allData = (filelength - startPosition);
    // double-check that the file was of a valid length
    // because it might have been changed in the meantime.
    if(allData <= 0) {
      final String msg = MessageUtil.getMessage("input.startposition.failed.error",
                                                new Object[] {(new Long(startPosition)).toString(), (new Long(filelength)).toString()});
      setError(msg);
      return "";
    }

    // Assumes the tail fits in an int-sized array; a span over Integer.MAX_VALUE bytes would wrap
    // when cast.
    final int int_all_data = (int)allData;
    byte[] data = new byte[int_all_data];
    try{
      file.seek(startPosition);
      file.readFully(data);
    }catch(IOException ioe){
      setError(ioe.getClass().getName() + " : " + ioe.getMessage());
      return "";
    }

    // Consecutive newlines count as one delimiter, so blank lines are dropped and never counted as
    // lines here, unlike the raw newline count in calculateStartPosition.
    StringTokenizer tokenizer = new StringTokenizer(new String(data),"\n");
    final int countedlines = tokenizer.countTokens();

    // if there are more tokens than needed then we can
    // discard the starting ones
    if(countedlines > numlines) {
      // Skip the surplus leading tokens so exactly numlines remain; e.g. 13 tokens with numlines
      // 10 skips 3.
      final int start = countedlines-numlines;
      for(int i=0; i<start; i++) {
        tokenizer.nextToken();
      }
    }

    // only line breaks were read, so there is nothing to return
    if(!tokenizer.hasMoreTokens()) {
      return "";
    }

    // reconstruct the string buffer with the needed tokens
    StringBuffer outputBuff = new StringBuffer(tokenizer.nextToken());
    while(tokenizer.hasMoreTokens()) {
      outputBuff.append('\n');
      outputBuff.append(tokenizer.nextToken());
    }

    return outputBuff.toString();
  }
}
