package com.ibm.autopd.console.sharedelements.taskhelper;

import com.ibm.autopd.anttasks.FieldTask;
import com.ibm.autopd.anttasks.sharedelements.InputDialogTask_v2;
import com.ibm.autopd.common.AutoPDTaskInterface;
import com.ibm.autopd.common.SilentCollectionKeys;
import com.ibm.autopd.console.AutoPDConsole;
import com.ibm.autopd.console.AutoPDConsoleInputHandler;
import com.ibm.autopd.utils.sharedelements.HyperLinkTextUtils;

import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Runs an input dialog task on the console: shows the prompt, asks for each field (an empty
 * answer keeps the initial value), then asks for OK, Skip or Cancel. When the property
 * commentedFile names a file, the prompts and answers are recorded there as a response file.
 */
public class InputDialogTaskConsoleHelper_v2 implements AutoPDTaskInterface {

	public void execute(Task task) throws Exception {
		InputDialogTask_v2 dialog = (InputDialogTask_v2) task;
		Project project = task.getProject();
		// An installed console handler is reused, so its console, with any recording or response
		// file, carries over between tasks.
		if (!(project.getInputHandler() instanceof AutoPDConsoleInputHandler))
			project.setInputHandler(new AutoPDConsoleInputHandler());
		AutoPDConsoleInputHandler handler = (AutoPDConsoleInputHandler) project.getInputHandler();
		// Runs before any read; the silent subclass switches the console to a response file here.
		configure(handler.getAutoPDConsole(), project);
		AutoPDConsole console = handler.getAutoPDConsole();

		dialog.checkCancelCollection();
		if (dialog.getTitle() != null)
			System.out.println(dialog.getTitle());
		FieldTask prompt = dialog.getPrompt();
		if (prompt.getLabel() != null)
			System.out.println(label(dialog, prompt));
		console.writeComments(dialog.getPromptCommentString());

		Vector fields = dialog.getFields();
		for (int i = 0; i < fields.size(); i++) {
			FieldTask field = (FieldTask) fields.elementAt(i);
			// The field's comment comes first, so its answer is recorded under it and the previous
			// field's answer is kept.
			console.writeComments(dialog.getFieldsAsComments(field));
			// Labels only show text and read nothing.
			if ("label".equalsIgnoreCase(field.getType())) {
				System.out.println(label(dialog, field));
			} else if ("selectlist".equalsIgnoreCase(field.getType())
					|| "editableselectlist".equalsIgnoreCase(field.getType())) {
				field.setValue(dialog.readSelectList(field, handler));
			} else {
				String initial = field.getInitialValue();
				System.out.println("* " + dialog.getTranslatedFieldTaskStr(field.getLabel(), field.getBundle())
						+ (initial != null && !"password".equalsIgnoreCase(field.getType()) ? " <" + initial + ">" : "") + ":");
				// All plain fields share one key, so in silent mode answers are read back strictly
				// in field order.
				String input = handler.readLine(SilentCollectionKeys.ReadFieldKey);
				// Empty input, end of input and, in silent mode, a line under another key all take
				// the initial value, or "" when there is none.
				if (input != null && input.length() > 0)
					field.setValue(input);
				else
					field.setValue(initial != null ? initial : "");
			}
		}
		// All field values are set before OK, Skip or Cancel is asked.
		dialog.handleChoices(fields);
	}

	/** The console mode records to the file named by the property commentedFile, if any. */
	protected void configure(AutoPDConsole console, Project project) throws Exception {
		String commentedFile = project.getProperty("commentedFile");
		// A silent console already reads from a file and is not recorded.
		if (commentedFile != null && !console.isSilentScriptMode())
			console.setCommentedFile(commentedFile);
	}

	private String label(InputDialogTask_v2 dialog, FieldTask field) {
		return HyperLinkTextUtils.generateLabel(HyperLinkTextUtils.getHyperLinkTextTokens(
				dialog.getTranslatedFieldTaskStr(field.getLabel(), field.getBundle())));
	}
}
