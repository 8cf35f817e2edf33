package com.ibm.autopd.console;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;

/**
 * Ant input handler (ant -inputhandler com.ibm.autopd.console.AutoPDConsoleInputHandler) that
 * reads through the collection's console.
 */
public class AutoPDConsoleInputHandler implements InputHandler {
	private final AutoPDConsole console = new AutoPDConsole();

	public void handleInput(InputRequest request) throws BuildException {
		try {
			// A new question: the answer recorded before it stays.
			console.writeComments("");
			// Every retry uses the same key, so a recording keeps only the answer Ant accepts.
			do {
				System.out.println(request.getPrompt());
				String input = readLine("input");
				if (input == null)
					throw new BuildException("No input for: " + request.getPrompt());
				request.setInput(input);
			} while (!request.isInputValid());
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	public String readLine(String key) throws IOException {
		return console.readLine(key);
	}

	public AutoPDConsole getAutoPDConsole() {
		return console;
	}
}
