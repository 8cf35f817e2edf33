package com.ibm.team.filesystem.common.internal.process.serialization;

import java.util.List;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/** The data of a required-content problem: the texts, where the files come from, and the files lacking the text. */
public class RequiredContentAdvisorData {

    public String insertText;
    public String requiredText;
    public UUID repoRoot;
    public IContextHandle ctx;
    public IComponentHandle comp;
    /**
     * Public fields with no defaults: files is null until assigned, so check it before iterating.
     */
    public List<RequiredContentAdvisorDataFile> files;

    /**
     * One file lacking the required text, given by name and handle.
     */
    public static class RequiredContentAdvisorDataFile {
        public String name;
        public IFileItemHandle handle;

        public RequiredContentAdvisorDataFile(String name, IFileItemHandle handle) {
            this.name = name;
            this.handle = handle;
        }
    }
}
