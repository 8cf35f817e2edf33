package com.ibm.autopd.console;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

/**
 * The console of a collection. Interactively it reads answers from standard input and, when a
 * commented file is set, records the prompts as "#" comments and each answer as key=value, which
 * gives a response file; an answer asked again (its key read again with no prompt recorded in
 * between) was rejected, and only the answer taken stays. In silent script mode it reads the
 * answers back from such a file.
 */
public class AutoPDConsole {
	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private boolean silentScriptMode = false;
	private PrintWriter commentedFile;
	/**
	 * Channel of the same stream as commentedFile; it finds, and cuts back to, the position of the
	 * last answer.
	 */
	private FileChannel commentedChannel;
	/** The key and file position of the last recorded answer, until a prompt follows it. */
	private String answerKey;
	private long answerStart;

	/** True when the text is a non-empty string of decimal digits. */
	public static boolean inputIsANumber(String input) {
		if (input == null || input.length() == 0)
			return false;
		for (int i = 0; i < input.length(); i++) {
			if (!Character.isDigit(input.charAt(i)))
				return false;
		}
		return true;
	}

	public boolean isSilentScriptMode() {
		return silentScriptMode;
	}

	/** Reads the answers from the response file from now on. */
	public void setSilentScript(String responseFile) throws IOException {
		in = new BufferedReader(new FileReader(responseFile));
		silentScriptMode = true;
	}

	/** Records prompts and answers to the named file (appending). */
	public void setCommentedFile(String fileName) throws IOException {
		// Appending keeps earlier recordings.
		FileOutputStream out = new FileOutputStream(fileName, true);
		commentedChannel = out.getChannel();
		// Autoflush covers println only; text from print waits in the buffer until readLine
		// flushes it.
		commentedFile = new PrintWriter(new OutputStreamWriter(out), true);
	}

	public void writeComments(String comments) {
		// After a prompt, the next answer under the same key is added after it instead of
		// replacing the previous one.
		answerKey = null;
		if (commentedFile != null)
			commentedFile.print(comments);
	}

	/**
	 * Returns the next answer; null at the end of input. In silent mode comment and blank lines
	 * are skipped and a line recorded under another key gives null.
	 */
	public String readLine(String key) throws IOException {
		String line = in.readLine();
		if (!silentScriptMode) {
			if (commentedFile != null && line != null) {
				// Flush first so the channel position includes buffered comments.
				commentedFile.flush();
				// Same key with no prompt between: the previous answer was asked again, so cut it
				// off. Truncating also moves the position back to answerStart.
				if (key.equals(answerKey))
					commentedChannel.truncate(answerStart);
				answerKey = key;
				answerStart = commentedChannel.position();
				commentedFile.println(key + "=" + line);
			}
			return line;
		}
		// Silent mode skips blank lines and the "#" prompts a recording writes.
		while (line != null && (line.trim().length() == 0 || line.startsWith("#")))
			line = in.readLine();
		// A line under another key is used up, not pushed back.
		if (line == null || !line.startsWith(key + "="))
			return null;
		// "ReadField=abc" with key ReadField gives "abc", untrimmed.
		return line.substring(key.length() + 1);
	}
}
