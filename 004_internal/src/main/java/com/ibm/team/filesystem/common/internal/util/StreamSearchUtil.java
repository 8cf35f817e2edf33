package com.ibm.team.filesystem.common.internal.util;

public class StreamSearchUtil {
}
