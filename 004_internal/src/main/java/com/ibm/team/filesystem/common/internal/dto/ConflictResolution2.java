package com.ibm.team.filesystem.common.internal.dto;

/** The place a client chose for a conflicting item, as the second form of the resolve calls takes it. */
public class ConflictResolution2 extends ConflictResolution {
}
