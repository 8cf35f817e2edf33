package com.ibm.esupport.client.product.rational.custom.shared.internal.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.tools.ant.Project;

/**
 * Helpers shared by the rational custom Ant tasks.
 */
public class Util {

	/**
	 * Sets an Ant property on the project; properties that are already set are overwritten.
	 */
	public static void setProperty(Project project, String name, String value) {
		// Ant leaves a user property, such as one given with -D, unchanged.
		project.setProperty(name, value);
	}

	/**
	 * Writes content to the named file, appending when append is true and replacing the file
	 * otherwise.
	 */
	public static void createFile(String filename, String content, boolean append) throws IOException {
		// No charset is given, so the platform default encoding is used. With append false an
		// existing file is truncated.
		Writer writer = new OutputStreamWriter(new FileOutputStream(filename, append));
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}
}
