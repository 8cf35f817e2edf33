/*
 * Stand-in for the SCM server's ScmDtoFactory (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

public class ScmDtoFactory {

    public static final ScmDtoFactory eINSTANCE = new ScmDtoFactory();

    public AncestorReport createAncestorReport() {
        return new AncestorReport();
    }

    public NameItemPair createNameItemPair() {
        return new NameItemPair();
    }

    public LockParameter createLockParameter() {
        return new LockParameter();
    }

    public RemoteRepoDescriptor createRemoteRepoDescriptor() {
        return new RemoteRepoDescriptor();
    }

    public PredecessorInfo createPredecessorInfo() {
        return new PredecessorInfo();
    }
}
