package com.ibm.team.filesystem.common.internal.dto;

/** A change of one item as the change calculation finds it. */
public class BasicChange extends ChangeSynopsis {
}
