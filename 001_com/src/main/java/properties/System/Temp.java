/*
 * Declares an empty public class Temp with no members or behavior.
 */
package properties.System;

public class Temp {}
