/*
 * Shared factory whose one method returns a new, empty CheckInStatePlusDTO on each call.
 */
package com.ibm.team.filesystem.common.internal.rest2.dto;

public class Rest2DTOFactory {

    public static final Rest2DTOFactory eINSTANCE = new Rest2DTOFactory();

    public CheckInStatePlusDTO createCheckInStatePlusDTO() {
        return new CheckInStatePlusDTO();
    }
}
