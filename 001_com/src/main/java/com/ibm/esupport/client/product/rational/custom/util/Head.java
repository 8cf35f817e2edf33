/*
 * Ant task that keeps the first numlines lines of a text file and either stores them in a project
 * property or writes them to a file, optionally appending. execute validates the count, reads with
 * getLines, then uses the property when outputproperty is non-empty and the output file otherwise.
 * Every failure goes to the error property through setError, prefixed with the class name, and the
 * build continues.
 */
package com.ibm.esupport.client.product.rational.custom.util;

import com.ibm.esupport.client.product.rational.custom.shared.internal.util.MessageUtil;
import com.ibm.esupport.client.product.rational.custom.shared.internal.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class Head extends Task{

	private String input = null;
	private String output = null;
	private String outputproperty = null;
	private boolean append = false;
	private int numlines = 0;
	private String errorproperty = "rational.custom.task.default.error"; 
	
		
	
	public Head() {
	        super();
	    }

	public void setInput(String input){
		this.input = input;
	}

	public void setOutput(String output){
		this.output = output;
	}

	public void setNumlines(int numlines){
		this.numlines = numlines;
	}

	public void setOutputproperty(String outputproperty){
		this.outputproperty = outputproperty;
	}

	public void setAppend(boolean append){
		this.append = append;
	}

	public void setErrorproperty(String errorproperty){
		if (errorproperty!=null && errorproperty.length()>0)
			this.errorproperty = errorproperty;
	}

	public void init() throws BuildException{
		super.init();
		// set up default "no error" value
		Util.setProperty(getProject(), errorproperty, "");
	}

	public void execute(){
		// numlines defaults to 0, so the attribute must be set to a positive count.
		if(numlines <= 0){
			String msg = MessageUtil.getMessage("input.numline.error", 
						new Object[]{new Integer(this.numlines)});
			setError(msg);
			return;
		}
		String lines = null; 
		try{
			lines = getLines(this.input, this.numlines);
		}catch(IOException ioe){
			setError(ioe.getClass().getName()+" : "+ioe.getMessage());
			return;
		}

		// outputproperty wins when both it and output are given; the file is then not written.
		if(this.outputproperty != null && !this.outputproperty.equals("")){
			Util.setProperty(getProject(), outputproperty, lines);
		}else{
			if(this.output == null || this.output.equals("")){
				String msg = MessageUtil.getMessage("input.outputproperty.error");
				setError(msg);
				return;
			}else{
				if(lines != null){
					try{
						Util.createFile(this.output, lines, this.append);
					} catch(IOException ioe){
						setError(ioe.getClass().getName()+" : "+ioe.getMessage());
					}
				}else{
					String msg = MessageUtil.getMessage("output.empty.file", 
									new Object[]{this.input});
					setError(msg);
				}
			}
		}

		lines = null;

	}

	private void setError(String msg){
		Project project = getProject();
		Util.setProperty(project, errorproperty, this.getClass().getName() + " : " + msg );
	}

        /**
         * readLine drops line terminators and each kept line gets a single '\n', so CRLF input
         * comes back with LF endings; a file shorter than numlines is returned whole, and an empty
         * file gives "". Example: numlines 2 on "a\r\nb\r\nc" yields "a\nb\n".
         */
        private String getLines(String filename, int numlines) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		String line = null;
		StringBuffer outputBuff = new StringBuffer();
		int i = 0;
		// readLine runs before the count test, so once numlines lines are taken one more line is
		// read and discarded before the loop ends.
		while((line = reader.readLine()) != null && (i < numlines)){
			outputBuff.append(line);
			outputBuff.append('\n');
			++i;
		}

		reader.close();
		String output = outputBuff.toString();
		return output;
	}
}
