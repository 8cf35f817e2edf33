/*
 * Shared factory whose one method returns a new, empty ContentStatusDTO on each call.
 */
package com.ibm.team.filesystem.common.internal.rich.rest.dto;

public class RichRestDTOFactory {

    public static final RichRestDTOFactory eINSTANCE = new RichRestDTOFactory();

    public ContentStatusDTO createContentStatusDTO() {
        return new ContentStatusDTO();
    }
}
