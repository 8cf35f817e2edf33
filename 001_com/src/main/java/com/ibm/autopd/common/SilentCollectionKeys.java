package com.ibm.autopd.common;

/**
 * Keys under which console answers are recorded in, and read back from, a silent response file.
 */
public class SilentCollectionKeys {
	/**
	 * These values appear as "key=" prefixes in response files; changing one stops recorded files
	 * from being read back.
	 */
	public static final String ReadSelectListKey = "ReadSelectList";
	public static final String OptionCompleteInputDialogKey = "OptionCompleteInputDialog";
	public static final String ConfirmCollectionCancelKey = "ConfirmCollectionCancel";
	public static final String ReadFieldKey = "ReadField";
}
