package com.ibm.team.filesystem.common.util;

public class LineDelimiterUtil {
}
