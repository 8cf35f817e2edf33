package com.ibm.team.workitem.capture.internal.memento;

/**
 * Settings of the capture program, kept as named string and integer values.
 */
public interface IMemento {

	/**
	 * @return the value of the key, or null when there is none
	 */
	String getString(String key);

	/**
	 * A null value removes the key in XMLMemento.
	 */
	void putString(String key, String value);

	/**
	 * @return the value of the key, or null when there is none or it is not an integer
	 */
	Integer getInteger(String key);

	void putInteger(String key, int value);
}
