/*
 * Stand-in for the SCM server's ScmRest2DtoFactory (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

public class ScmRest2DtoFactory {

    public static final ScmRest2DtoFactory eINSTANCE = new ScmRest2DtoFactory();

    public InitTestDTO createInitTestDTO() {
        return new InitTestDTO();
    }
}
