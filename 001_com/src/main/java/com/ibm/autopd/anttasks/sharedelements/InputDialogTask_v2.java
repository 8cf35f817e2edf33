/*
 * Defines an Ant task that gathers values for its nested field tasks and records whether the user
 * chose ok, skip or cancel. Fields arrive through addFieldtask, and getPrompt and getFields split
 * them into the one prompt field and the others. execute chooses a helper class from project
 * properties, creates it by reflection and passes this task to it. The other public methods read
 * the nested fields, prompt on the console through the project's input handler, and build "# "
 * comment text. handleChoices copies field values into project properties on OK and throws a
 * BuildException once a cancel is confirmed.
 */
package com.ibm.autopd.anttasks.sharedelements;

import com.ibm.autopd.anttasks.FieldTask;
import com.ibm.autopd.common.AutoPDTaskInterface;
import com.ibm.autopd.common.SilentCollectionKeys;
import com.ibm.autopd.console.AutoPDConsole;
import com.ibm.autopd.console.AutoPDConsoleInputHandler;
import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.LanguageSupport;
import com.ibm.autopd.utils.sharedelements.HyperLinkTextUtils;

import java.lang.reflect.Field;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public class InputDialogTask_v2 extends Task 
{
	/**
	 * Holds every nested FieldTask in the order added, the prompt included; getPrompt and
	 * getFields both scan it, so a field's type alone decides which of them returns it.
	 */
	private Vector 				fieldtasks = new Vector();
	/**
	 * Kept as strings; getXlocation and getYlocation parse them with Integer.parseInt, which
	 * throws NumberFormatException when the value is null or not a number.
	 */
	private String 				xlocation;
	private String 				ylocation;
	/**
	 * Default bundle for translation, used by getTranslatedFieldTaskStr when a field names none,
	 * and by getTitle.
	 */
	private String 				bundle;
	/**
	 * Both flags count as true only when equal to "true" ignoring case; null or any other text
	 * counts as false.
	 */
	private String 				doSkip;
	private String 				noCancel;
	private String 				title = null;
	/**
	 * Stays 0 until setLinelength is called, and that call also sets lengthspecific so callers can
	 * tell a set value from the default.
	 */
	private int 				linelength;
	private boolean				lengthspecific = false;
	/**
	 * Name of the project property that receives "ok", "cancel" or "skip"; setAntProperty writes
	 * nothing when it is null, empty or "null".
	 */
	private String				actionProperty;
	private static String Action_OK = "ok";
	private static String Action_Cancel = "cancel";
	private static String Action_Skip = "skip";
	/**
	 * Masking is on by default; the string setter turns it off only for "false", "off" or "no".
	 */
	private boolean doMask = true;
	private static String              sourceClass = InputDialogTask_v2.class.getName();
	private static Logger              logger            = SharedLogger.logger;
	/**
	 * Platform line separator, appended after every "# " comment line built here.
	 */
	private static String newline = System.getProperty("line.separator");
	
	
	/** 
	* Adds a field task to the input dialog.
	*/
	public void addFieldtask (FieldTask task) { 
		       // Keeps insertion order and accepts duplicates, so later scans see fields in the
		       // order they were nested.
		       fieldtasks.add (task);
	}

	
	/** 
	* Gets the field task that specifies the prompt for the Input Dialog.
	* @return prompt used in the inpt dialog task
	*/
	public FieldTask getPrompt (){
		// Returns the first field whose type is "prompt" ignoring case; any later prompt fields
		// are never returned.
		Enumeration enumeration = fieldtasks.elements();
		FieldTask task;
		while (enumeration.hasMoreElements ()) {
			task = (FieldTask) enumeration.nextElement();
			if ("prompt".equalsIgnoreCase(task.getType()))
				return task;
		}
		// With no prompt field a new empty FieldTask is returned instead of null, so callers such
		// as getPromptCommentString can call getLabel directly.
		return new FieldTask();
	}

	
	/** 
	* Returns the Vector of field tasks nested within the InputDialog, excluding 
	* the prompt field.
	* @return fields displayed in the input dialog (excluding the prompt field)
	*/
	public Vector getFields (){
		// A new Vector is built on each call, so adding to or removing from it leaves fieldtasks
		// unchanged, though the FieldTask objects themselves are shared.
		Vector vector = new Vector();
		Enumeration enumeration = fieldtasks.elements();
		FieldTask task;
		while (enumeration.hasMoreElements ()) {
			task = (FieldTask) enumeration.nextElement();
			if ("prompt".equalsIgnoreCase(task.getType()))
				continue;
			else
				vector.add(task);
		}
		return vector;
	}
			
	/**
	 * Returns translated string  
	 * @param tranStr
	 * @param specifiedBundle
	 * @return translated string  
	 */
	public String getTranslatedFieldTaskStr(String tranStr, String specifiedBundle)
	{	
		String translatedStr = null;
	    // A bundle given by the field wins; otherwise the task-level bundle is used.
	    if (specifiedBundle!=null)
			translatedStr = LanguageSupport.getTranslatedStr(tranStr, specifiedBundle);
		else
			translatedStr = LanguageSupport.getTranslatedStr(tranStr, getBundle());
	    return translatedStr;
	}
	
	/**
	 * Returns translated strings(Array) 
	 * @param tranStrs
	 * @param specifiedBundle
	 * @return translated string  
	 */
	public String[] getTranslatedFieldTaskStrs(String[] tranStrs,String specifiedBundle)
	{	
		String[] translatedStrs = null;
		String tempStr          = null;
		String tempBundle       = null;
		
		// The bundle is resolved once, before the loop, and passed to every element.
		if (specifiedBundle!=null){
			tempBundle = specifiedBundle;
		}
		else{
			tempBundle = getBundle();
		}
		
		// Null or empty input gives an empty array, never null; {"a","b"} gives two translated
		// strings in the same order.
		if(tranStrs!=null && tranStrs.length>0)
		{	translatedStrs = new String[tranStrs.length];
			for(int i=0;i<tranStrs.length;i++)
			{
				tempStr = tranStrs[i];
				translatedStrs[i] = getTranslatedFieldTaskStr(tempStr,tempBundle);
			}
		}	
	    return translatedStrs = (translatedStrs==null?new String[0]:translatedStrs);
	}
	
	/**
	 * This method returns the list list details items as a concat string
	 * @param details
	 * @param delimeter
	 * @return the details joined by the delimiter
	 */
	String getListDetailsStr(String[] details, String delimeter)
	{	String listDetailsStr = "";
		// Puts the delimiter only between items: {"x","y","z"} with ", " gives "x, y, z"; null or
		// empty input gives "".
		if(details!=null && details.length>0)
		{	for(int i=0;i<details.length;i++)
				if(i<(details.length-1))
					listDetailsStr+=details[i]+delimeter;
				else
					listDetailsStr+=details[i];
			
		}
		return listDetailsStr;
		
	}
	
	/** 
	* Execute the InputDialog task.
	*
	* @throws BuildException
	*/
	public void execute () throws BuildException { 
		
		String implClassStr;
		String methodName = "execute";
		logger.entering(sourceClass, methodName);
		super.execute();

		Object impl = null;
		Class  implClassObject = null;

		/* Pick the helper implementation matching the current front end. */
		String silentScriptMode = this.getProject().getProperty("slientScriptMode");
		String useGuiConsole = this.getProject().getProperty("useGuiConsole");
		String useAutoPDWeb = this.getProject().getProperty("useAutoPDWeb");
		String useAutoPDCollection = this.getProject().getProperty("useAutoPDCollection");
		implClassStr = null;

		// Properties are checked in a fixed priority (collection, web, GUI console, then silent
		// script mode); the first that equals "true" ignoring case picks the helper, and the
		// console helper is the fallback.
		if (useAutoPDCollection != null && "true".equalsIgnoreCase(useAutoPDCollection))
			implClassStr = "com.ibm.autopd.remote.sharedelements.taskhelper.InputDialogTaskRemoteHelper_v2";
		else if (useAutoPDWeb != null && "true".equalsIgnoreCase(useAutoPDWeb))
			implClassStr = "com.ibm.autopd.web.sharedelements.taskhelper.InputDialogTaskWebHelper_v2"; 
		else if(useGuiConsole != null && "true".equalsIgnoreCase(useGuiConsole)) 
			implClassStr = "com.ibm.autopd.swing.sharedelements.taskhelper.InputDialogTaskSwingHelper_v2"; 
		else if (silentScriptMode != null && "true".equalsIgnoreCase(silentScriptMode))
			implClassStr = "com.ibm.autopd.console.sharedelements.taskhelper.InputDialogTaskSilentHelper_v2"; 
		else implClassStr = "com.ibm.autopd.console.sharedelements.taskhelper.InputDialogTaskConsoleHelper_v2";

		try {
			// The helper must have a no-argument constructor and implement AutoPDTaskInterface;
			// any failure while loading, creating, casting or running it, including a
			// BuildException it throws, is logged as SEVERE and rethrown wrapped in a new
			// BuildException.
			implClassObject = Class.forName(implClassStr); 
			impl = implClassObject.newInstance();
			((AutoPDTaskInterface) impl).execute(this);
		} catch (Exception e) {
			logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("GENERIC_TASK_EX", this.getClass().getName()),e);
		  	throw new BuildException(e);			
		}
        // Reached only when the helper returns normally.
        logger.exiting(methodName, methodName);
	}
	
	
	

	/**
	 * Displays a list of choices and asks user to select one.
	 * 
	 * @param vector contains all fields that were set in the input dialog
	 * @throws Exception
	 */
	public void handleChoices(Vector vector) throws Exception {
		// The numbers shown depend on doSkip and noCancel: with neither set, 1 is OK and 2 is
		// Cancel; with doSkip only, 1 OK, 2 Skip, 3 Cancel; with both set, 1 OK, 2 Skip; with
		// noCancel only, just 1 OK.
		String methodName = "handleChoices";
		logger.entering(sourceClass, methodName);

		String ok = "";
		String skip = "";
		String cancel = "";
		String bundleName = "autopdcore";

		// These labels come from the "autopdcore" bundle and are also matched later, so the user
		// may type a label instead of its number.
		ok = LanguageSupport.getTranslatedStr("AutoPD_Core_OK", bundleName);
		skip = LanguageSupport.getTranslatedStr("AutoPD_Core_Skip", bundleName);
		cancel = LanguageSupport.getTranslatedStr("AutoPD_Core_Cancel", bundleName);
		
		String action = null;
		
		// Mirrors each printed menu line with a "# " prefix, so the console's comment output
		// matches the on-screen choices.
		StringBuffer comments = new StringBuffer(); 
		
		// Prints the choices from where the user selects one
		System.out.println(LanguageSupport.getTranslatedStr("ACTION_CHOICES_FOR_INPUT_DIALOG"));
		comments.append("# "+LanguageSupport.getTranslatedStr("ACTION_CHOICES_FOR_INPUT_DIALOG")+newline);
		// The cast requires the project's input handler to be an AutoPDConsoleInputHandler; any
		// other handler causes a ClassCastException.
		AutoPDConsoleInputHandler handler = (AutoPDConsoleInputHandler) getProject().getInputHandler();
		
		System.out.println("1: " + ok + "<" + LanguageSupport.getTranslatedStr("Continue_the_collection_with_the_values_set_in_the_INPUT_DIALOG")+ ">");
		comments.append("# 1: " + ok + "<" + LanguageSupport.getTranslatedStr("Continue_the_collection_with_the_values_set_in_the_INPUT_DIALOG")+ ">"+newline);

		if ("true".equalsIgnoreCase(doSkip)) {
			System.out.println("2: " + skip + "<" + LanguageSupport.getTranslatedStr("Continue_the_collection_without_the_values_set_in_the_INPUT_DIALOG")  + ">");
			comments.append("# 2: " + skip + "<" + LanguageSupport.getTranslatedStr("Continue_the_collection_without_the_values_set_in_the_INPUT_DIALOG")  + ">"+newline);
			if (!"true".equalsIgnoreCase(noCancel)) {
				System.out.println("3: " + cancel + "<" + LanguageSupport.getTranslatedStr("Stop_the_collection") + ">");
				comments.append("# 3: " + cancel + "<" + LanguageSupport.getTranslatedStr("Stop_the_collection") + ">"+newline);
			}
		} else if (!"true".equalsIgnoreCase(noCancel)) {
			System.out.println("2: " + cancel + "<" + LanguageSupport.getTranslatedStr("Stop_the_collection") + ">");
			comments.append("# 2: " + cancel + "<" + LanguageSupport.getTranslatedStr("Stop_the_collection") + ">"+newline);
		}
		handler.getAutoPDConsole().writeComments(comments.toString());

		// Reads the choice from the input stream
		String inputStr = handler.readLine(SilentCollectionKeys.OptionCompleteInputDialogKey);
		
		String internalStr = null;

		// Null, empty or literal "null" input defaults to "1", which means OK; other input is
		// trimmed.
		if(inputStr!=null&&!"".equalsIgnoreCase(inputStr)&&!"null".equalsIgnoreCase(inputStr))
			internalStr = inputStr.trim();
		else
			internalStr = "1";

		// A number maps to an action only if it was offered: "2" becomes Skip when skip is shown,
		// otherwise Cancel when cancel is shown; "3" becomes Cancel only when both are shown;
		// otherwise action stays null.
		if ("1".equalsIgnoreCase(internalStr)) {
			action = "OK";
		} else if ("2".equalsIgnoreCase(internalStr)) {
			if ("true".equalsIgnoreCase(doSkip))
				action = "Skip";
			else if (!"true".equalsIgnoreCase(noCancel))
				action = "Cancel";
		} else if ("3".equalsIgnoreCase(internalStr)) {
			if ("true".equalsIgnoreCase(doSkip) && (!"true".equalsIgnoreCase(noCancel))) 
				action = "Cancel";
		} else 
		{
			// Any other text is kept as the action, so typed "ok", "skip", "cancel" or their
			// translated labels match below ignoring case; unmatched text is only logged at INFO.
			action = internalStr;
			logger.logp(Level.WARNING, sourceClass, methodName, Messages.getString("INPUT_DIALOG1_INFO", action));
		}
		// A null action means a number that was not offered; the method then logs a warning and
		// returns without setting properties or prompting again.
		if (action == null)
			logger.logp(Level.WARNING, sourceClass, methodName, Messages.getString("INPUT_DIALOG2_W", inputStr));
		else {
			if (action.equalsIgnoreCase("OK") || ok.equalsIgnoreCase(action)) {
				// Select lists always set their property; every other field sets a project
				// property named after the field with its value unless its type is "label", so
				// labels never become properties.
				for (int i = 0; i < vector.size(); ++i) {
					FieldTask task = (FieldTask) vector.elementAt(i);
					if ("selectlist".equalsIgnoreCase(task.getType()) || "editableselectlist".equalsIgnoreCase(task.getType()))
						getProject().setProperty(task.getName(),task.getValue());
					else if ("password".equalsIgnoreCase(task.getType()) || task.getInitialValue()==null)
					{	if(!"label".equalsIgnoreCase(task.getType()))
							getProject().setProperty(task.getName(),task.getValue());
					}	
					else
					{	if(!"label".equalsIgnoreCase(task.getType()))
							getProject().setProperty(task.getName(),task.getValue());
					}
				}

				// The action property is written only after all field properties are set.
				setAntProperty(getActionProperty(), Action_OK);
			} else if (action.equalsIgnoreCase("Cancel") || cancel.equalsIgnoreCase(action)) {

				// Any answer other than "2", including empty or null input, confirms the cancel.
				String areYouSure = "";
				areYouSure = LanguageSupport.getTranslatedStr("Console_Are_you_sure", "autopdcore");
				//Ask if the user is sure about the cancellation
				System.out.println(areYouSure);

				StringBuffer innerComments = new StringBuffer(); 
				innerComments.append("# "+areYouSure+newline);
				System.out.println("1: " + LanguageSupport.getTranslatedStr("AutoPD_Core_Yes", "autopdcore"));
				innerComments.append("# 1: " + LanguageSupport.getTranslatedStr("AutoPD_Core_Yes", "autopdcore")+newline);
				System.out.println("2: " + LanguageSupport.getTranslatedStr("AutoPD_Core_No", "autopdcore"));
				innerComments.append("# 2: " + LanguageSupport.getTranslatedStr("AutoPD_Core_No", "autopdcore")+newline);
				handler.getAutoPDConsole().writeComments(innerComments.toString());
				
				if (!"2".equalsIgnoreCase(handler.readLine(SilentCollectionKeys.ConfirmCollectionCancelKey))) {
					// The action property and "Cancel.action" are set before the BuildException is
					// thrown, so they are already in place when the build aborts.
					setAntProperty(getActionProperty(), Action_Cancel);
					// Mark the collection as cancelled.
					getProject().setProperty("Cancel.action","true");
					logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("INPUT_DIALOG5_EX"));
					throw new BuildException("Aborted by User");
				} else {
					// Answering "2" shows the whole menu again through a recursive call, so each
					// refusal adds a stack frame and repeats the logging.
					handleChoices(vector);
				}
			} else if (action.equalsIgnoreCase("Skip") || skip.equalsIgnoreCase(action)) {
				// Skip sets only the action property and leaves all field properties unset.
				setAntProperty(getActionProperty(), Action_Skip);
			} else {
				logger.logp(Level.INFO, sourceClass, methodName, Messages.getString("INPUT_DIALOG3_W", action));
			}
			// Logged for every non-null action, unmatched ones included; on the cancel path it
			// runs only after the recursive call returns.
			logger.logp(Level.INFO, sourceClass, methodName, Messages.getString("INPUT_DIALOG4_INFO", inputStr, action));
		}
		logger.exiting(methodName, methodName);
	}

	/**
	 * Select list field processing.
	 * 
	 */
	public String readSelectList(FieldTask field, AutoPDConsoleInputHandler handler) throws Exception {
		// details holds the displayed texts and items the returned values, linked by index; a
		// number from 1 to items.length or an exact translated detail text selects an item.
		String details[] = field.getListDetailsItems();
		String items[] = field.getListItems();
		boolean doneIt = false;

		// Ask for the values of the select list to the user. If he/she gives a correct
		// value between 1 and n(the number of items in the selectlist) then it is approved
		// - otherwise a prompt is shown.
		do {
			StringBuffer comment = new StringBuffer();
			System.out.println("* " + getTranslatedFieldTaskStr(field.getLabel(), field.getBundle()) + ":");
			comment.append("# * " + getTranslatedFieldTaskStr(field.getLabel(), field.getBundle()) + ":" + newline);

			String value = null;
			// With no details, nothing is read: the invalid-selection message prints and the loop
			// ends, returning null, or exiting the process in silent script mode.
			if (details != null && details.length > 0) {
				for (int i = 0; i < details.length; ++i) {
					System.out.println("* " + (new Integer(i + 1)).toString() + ": " + getTranslatedFieldTaskStr(details[i], field.getBundle()));
					comment.append("# * " + (new Integer(i + 1)).toString() + ": " + getTranslatedFieldTaskStr(details[i], field.getBundle()) + newline);
				}
				String input = handler.readLine(SilentCollectionKeys.ReadSelectListKey);
				// Blank or "null" input in silent script mode prints a message and calls
				// System.exit(0), ending the JVM; interactively, value stays null and falls
				// through to the invalid message and another prompt.
				if (input != null && !"".equalsIgnoreCase(input) && !"null".equalsIgnoreCase(input))
					value = input.trim();
				else
				{	Object[] msgArgs = { input };
					if(handler.getAutoPDConsole().isSilentScriptMode())
					{	String selectionInvalidText = LanguageSupport.getTranslatedStrByMessageFormat("Console_Selection_Invalid_Silent", "autopdcore", msgArgs);
						System.out.println(selectionInvalidText);
						System.exit(0);
					}					
				}		

				// For example, with four items "3" returns items[2], while "0" or "5" falls
				// through to the invalid message.
				if (AutoPDConsole.inputIsANumber(value)) {
					int val = Integer.parseInt(value);
					if (items != null && val > 0 && val <= items.length) {
						doneIt = true;
						return items[val - 1];
					}
				} else if (value != null) {
					// Matching uses case-sensitive equals against the translated text, and the
					// match indexes items by the same k, so items needs an entry for every detail
					// index.
					for (int k = 0; k < details.length; k++) {
						if (value.equals(getTranslatedFieldTaskStr(details[k], field.getBundle()))) {
							doneIt = true;
							return items[k];
						}
					}
				}

			}

			// Reached after every failed attempt; in silent script mode the first failure ends the
			// process.
			Object[] args = { value };
			if(handler.getAutoPDConsole().isSilentScriptMode())
			{	String selectionInvalidText = LanguageSupport.getTranslatedStrByMessageFormat("Console_Selection_Invalid_Silent", "autopdcore", args);
				System.out.println(selectionInvalidText);
				System.exit(0);
			}
			else
			{	String selectionInvalidText = LanguageSupport.getTranslatedStrByMessageFormat("Console_Selection_Invalid", "autopdcore", args);
				System.out.println(selectionInvalidText);
			}
		} while (doneIt == false && details != null && details.length > 0);
		return null;
	}

	public int getXlocation() {
		return Integer.parseInt(xlocation);
	}


	public int getYlocation() {
		return Integer.parseInt(ylocation);
	}



	/**
	 * Returns the raw attribute text without parsing, so it is safe to call when the value is
	 * unset or not numeric.
	 */
	public String getXlocationStr() {
		return xlocation;
	}



	public String getYlocationStr() {
		return ylocation;
	}



	public void setXlocation(String xlocation) {
		this.xlocation = xlocation;
	}



	public void setYlocation(String ylocation) {
		this.ylocation = ylocation;
	}



	public String getBundle() {
		return bundle;
	}



	public void setBundle(String bundle) {
		this.bundle = bundle;
	}



	public String getDoSkip() {
		return doSkip;
	}



	public void setDoSkip(String doSkip) {
		this.doSkip = doSkip;
	}



	public String getNoCancel() {
		return noCancel;
	}



	public void setNoCancel(String noCancel) {
		this.noCancel = noCancel;
	}

	public int getLinelength() {
		return linelength;
	}

	/**
	 * Marks the length as explicitly set even when the value given is 0.
	 */
	public void setLinelength(int linelength) {
		lengthspecific = true;
		this.linelength = linelength;
	}

	public String getActionProperty() {
		return actionProperty;
	}

	public void setActionProperty(String actionProperty) {
		this.actionProperty = actionProperty;
	}

	/**
	 * With no usable property name the action is not recorded at all.
	 */
	public void setAntProperty(String action, String value) {
		if (action != null && !"".equalsIgnoreCase(action) && !"null".equalsIgnoreCase(action))
			getProject().setProperty(action, value);
	}

	/**
	 * Any other value, including "true" or unknown text, turns masking on.
	 */
	public void setDoMask(String mask) {
		if (mask.equalsIgnoreCase("false") ||
			mask.equalsIgnoreCase("off") ||
			mask.equalsIgnoreCase("no"))
			doMask = false;
		else
			doMask = true;
	}

	public boolean isLengthspecific() {
		return lengthspecific;
	}

	public void setLengthspecific(boolean b) {
		lengthspecific = b;
	}

	public boolean isDoMask() {
		return doMask;
	}

	public void setDoMask(boolean b) {
		doMask = b;
	}

	/**
	 * Translated through the task bundle on each call; a null title stays null.
	 */
	public String getTitle() {
		String translatedStr = title;
		if (title != null){
			translatedStr = LanguageSupport.getTranslatedStr(title, getBundle());
			return translatedStr;
		}
		return translatedStr;
	}

	public void setTitle(String string) {
		title = string;
	}

	/**
	 * Returns translated accessibility attributes for the specified bundle
	 * @param ft : A field task whose translated accessibility attributes need to be included
	 * @return the field task with translated accessibility attributes
	 */
	public FieldTask getTranslatedAccessibleAttributes(FieldTask ft)
	{	
		// Add translated accessibility attributes for the field.
	   if (ft.getAccessibilityName() != null)
	   		ft.setAccessibilityName(getTranslatedFieldTaskStr(ft.getAccessibilityName(), ft.getBundle()));
	   	else
	   		ft.setAccessibilityName(ft.getLabel());

	   // The description is handled like the name: translated with the field's bundle when set,
	   // otherwise replaced by the field's untranslated label; both setters change ft itself, and
	   // that same object is returned.
	   if (ft.getAccessibilityDesc() != null)
	   		ft.setAccessibilityDesc(getTranslatedFieldTaskStr(ft.getAccessibilityDesc(), ft.getBundle()));
	   	else
	   		ft.setAccessibilityDesc(ft.getLabel());
	   
		// Return the translated Field Task
		return ft;
	}
	
	
	/** 
	 * Checks whether collection is cancelled or not.If collection is cancelled then this 
	 * method unset this project property "stopAnt"  and throw exception if collection is cancelled. 
	 */
	 public void checkCancelCollection() throws BuildException
	 {	final String sourceMethod="checkCancelCollection";
	 	logger.entering(sourceClass, sourceMethod);
		// Does nothing unless stopAnt equals "true" ignoring case; in that case the method always
		// ends by throwing.
		String stopAnt = this.getProject().getProperty("stopAnt");
		if ("true".equalsIgnoreCase(stopAnt)) 
		{	//Unset stopAnt property before failing the task.
			PropertyHelper ph = PropertyHelper.getPropertyHelper(this.getProject());
			this.getProject().getProperty("instanceid");
			try {
				// stopAnt is removed from the declared fields "properties" and "userProperties" of
				// the helper, read by reflection; getDeclaredField looks only at the runtime
				// class, and a value that is not a Hashtable raises an uncaught
				// ClassCastException.
				Field u = ph.getClass().getDeclaredField("properties");
				u.setAccessible(true);
				Hashtable h = (Hashtable)u.get(ph);
				h.remove("stopAnt");
				u = ph.getClass().getDeclaredField("userProperties");
				u.setAccessible(true);
				Hashtable hu = (Hashtable)u.get(ph);
				hu.remove("stopAnt");
			} 
			catch (SecurityException s) 
			{	logger.logp(Level.SEVERE, sourceClass, sourceMethod, Messages.getString("UNSET_SECURITY_EX", getTaskName()),s);
				throw new BuildException("Task "+getTaskName()+":  security exception trying to access the properties field of PropertyHandler.", s);
			} 
			catch (NoSuchFieldException n) 
			{	logger.logp(Level.SEVERE, sourceClass, sourceMethod, Messages.getString("UNSET_NOFIELD_EX", getTaskName()),n);
				throw new BuildException("Task "+getTaskName()+":  NoSuchFieldException ... properties field not found in PropertyHandler.", n);
			} 
			catch (IllegalArgumentException ii) 
			{	logger.logp(Level.SEVERE, sourceClass, sourceMethod, Messages.getString("UNSET_ILLEGAL_ARG_EX"), ii);
				throw new BuildException(ii);
			} 
			catch (IllegalAccessException iii) 
			{	logger.logp(Level.SEVERE, sourceClass, sourceMethod, Messages.getString("UNSET_ILLEGAL_ACCESS_EX"), iii);
				throw new BuildException(iii);
			}		
			// Reached only after stopAnt is removed from both tables, so the abort happens with
			// that property cleared.
			logger.logp(Level.SEVERE, sourceClass, sourceMethod, Messages.getString("INPUT_DIALOG6_EX"));
			throw new BuildException("Aborted by User");
		}
		logger.exiting(sourceMethod, sourceMethod);		
	 }
	 
	 /**
	  * This method returns the prompt comment string for the commentedFile
	  * @return prompt comment string
	  */
	 public String getPromptCommentString()
	 {	
	 		logger.entering(sourceClass, "getPromptCommentString");
	 		
			StringBuffer tempFilePrompText = new StringBuffer();
			String helpingText = "";
			// Uses the prompt field's own bundle when set, else the task bundle; with no prompt
			// field, the label of a new empty FieldTask is translated.
			helpingText = getTranslatedFieldTaskStr(getPrompt().getLabel(), getPrompt().getBundle());
			// Null, empty or "null" text gives a bare "# " line, so the result is always exactly
			// one comment line.
			if(helpingText!=null && !"".equalsIgnoreCase(helpingText) && !"null".equalsIgnoreCase(helpingText))
			{	tempFilePrompText.append("# "+ helpingText + newline);
			}
			else
			{	
				tempFilePrompText.append("# "+newline);
			}
			
			return tempFilePrompText.toString();
	 }
	 
	 /**
	  * This method returns task promt along with other nessesory details
	  * such as initial value and list details(in case of selectlist) for the commented file
	  * @param ft
	  * @return String 
	  */
	 public String getFieldsAsComments(FieldTask ft){
	 	
	 	String methodName = "getFieldsAsComments";
	 	logger.entering(sourceClass, methodName);
	 	
	 	StringBuffer tempFilePrompText 	 = new StringBuffer();
	 	// Target width for wrapping label text into comment lines.
	 	int promptLength			 	 = 70;
	 	
	 	// A null field gives an empty string rather than an exception.
	 	if(ft==null)
	 	{	logger.exiting(sourceClass, methodName);
	 		return tempFilePrompText.toString();
	 	}
	 	
	 	// Select lists get a header and numbered options; password fields and fields without an
	 	// initial value get their label, wrapped if their type is "label"; other fields show their
	 	// initial value in angle brackets when one is set.
	 	if("selectlist".equalsIgnoreCase(ft.getType()) || "editableselectlist".equalsIgnoreCase(ft.getType()))
	 	{
	 		getSelectListComments(ft, tempFilePrompText);
	 	}
	 	else if("password".equalsIgnoreCase(ft.getType()) || ft.getInitialValue()==null)
	 	{	if("label".equalsIgnoreCase(ft.getType()))
	 		{	
	 			int startIndex       = 0;
	 			int nextIndex        = 0;
	 			BreakIterator bi     = BreakIterator.getLineInstance();
	 			
	 			// The label is translated and passed through the HyperLinkTextUtils token and
	 			// label methods before wrapping, so widths are measured on the resulting text.
	 			String tempStr       = HyperLinkTextUtils.generateLabel
	 									(HyperLinkTextUtils.getHyperLinkTextTokens(
	 			            					getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())));
				bi.setText(tempStr);	
	            int first = bi.first();
	            // Wrap the label into comment lines of about promptLength characters
	        	for(;first != BreakIterator.DONE; first = nextIndex)
	        	{	nextIndex = bi.next();
	        		// A line is flushed when the next break reaches 70 characters past the line
	        		// start, and it ends at the previous break: with breaks at 0, 30, 60 and 75,
	        		// the check at first=60, next=75 appends text 0 to 60 and starts the next line
	        		// at 60.
	        		if(startIndex+promptLength <= nextIndex)
	        		{	
	        			tempFilePrompText.append("# "+tempStr.substring(startIndex,first)+newline);	
	        			startIndex = first;
	        		}	
	        	}
	            
	            // The remainder from the last line start is always appended, so even an empty
	            // label yields one "# " line.
	            int last = startIndex;
	        	int end = tempStr.length();
	        	tempFilePrompText.append("# "+tempStr.substring(last,end)+newline);
	 		}
	 		else
	 		{	tempFilePrompText.append("# "+getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())+newline);
	 			// Adds an empty comment line after the label, unlike the branch for fields with an
	 			// initial value.
	 			tempFilePrompText.append("# "+newline);
	 		}
	 	}
	 	else
	 	{	if("label".equalsIgnoreCase(ft.getType()))
	 		{
	 			// Same wrapping as the other label branch, used for labels that have an initial
	 			// value.
	 			int startIndex       = 0;
	 			int nextIndex        = 0;
	 			BreakIterator bi     = BreakIterator.getLineInstance();
	 			
	 			String tempStr       = HyperLinkTextUtils.generateLabel
											(HyperLinkTextUtils.getHyperLinkTextTokens(
														getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())));
				bi.setText(tempStr);	
	            int first = bi.first();
	            // Wrap the label into comment lines of about promptLength characters
	        	for(;first != BreakIterator.DONE; first = nextIndex)
	        	{	nextIndex = bi.next();
	        		if(startIndex+promptLength <= nextIndex)
	        		{	
	        			tempFilePrompText.append("# "+tempStr.substring(startIndex,first)+newline);	
	        			startIndex = first;
	        		}	
	        	}
	            
	            int last = startIndex;
	        	int end = tempStr.length();
	        	tempFilePrompText.append("# "+tempStr.substring(last,end)+newline);
			}
	 		else if(ft.getInitialValue()==null || "".equalsIgnoreCase(ft.getInitialValue()) || "null".equalsIgnoreCase(ft.getInitialValue()))
	 			tempFilePrompText.append("# "+getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())+newline);
	 		else
	 			tempFilePrompText.append("# "+getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())+"<"+ft.getInitialValue()+">:"+newline);
	 	}
	 	
	 	logger.exiting(sourceClass, methodName);
	 	return tempFilePrompText.toString();	 	
	 } 
	 
	 /**
	  * This method appends selectlist comments into the given buffer
	  * @param ft
	  * @param tempFilePrompText
	  */
	 public void getSelectListComments(FieldTask ft, StringBuffer tempFilePrompText)
	 {	
	 	// Option numbers start at 1, matching the numbers readSelectList accepts; with no details,
	 	// only the header line is appended.
	 	String[] listVals = ft.getListDetailsItems();
	 	tempFilePrompText.append("# "+getTranslatedFieldTaskStr(ft.getLabel(), ft.getBundle())+":"+newline);
	 	if(listVals!=null && listVals.length>0)
	 		for(int i=0;i<listVals.length;i++)
	 			tempFilePrompText.append("# "+(i+1)+": "+getTranslatedFieldTaskStr(listVals[i], ft.getBundle())+newline);
	 }
}
