package com.ibm.team.filesystem.service.internal.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.IChangeHistoryModificationDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.ScmService;

/** The advisor as the process component runs it, over files the SCM stand-in holds. */
class RequiredContentAdvisorTest {

    /**
     * Builds a configuration element that answers a single attribute. getAttribute returns value
     * only for the given attribute name and null for any other name, so an element built with a
     * null attribute, like the followup-action root, answers null for every name.
     */
    private static IProcessConfigurationElement element(String name, String attribute, String value, IProcessConfigurationElement... children) {
        return new IProcessConfigurationElement() {
            public String getName() {
                return name;
            }

            public String getAttribute(String n) {
                return n.equals(attribute) ? value : null;
            }

            public IProcessConfigurationElement[] getChildren() {
                return children;
            }
        };
    }

    @Test
    void reportsTheMatchingFilesThatLackTheRequiredText() throws Exception {
        // The one ScmService instance is registered under both SCM interfaces, so a lookup of
        // either through the registry reaches the instance that holds the committed items and the
        // stored content.
        RepositoryItemService store = new RepositoryItemService();
        TeamServiceRegistry.INSTANCE.register(IRepositoryItemService.class, store);
        ScmService scm = new ScmService();
        TeamServiceRegistry.INSTANCE.register(IScmItemService.class, scm);
        TeamServiceRegistry.INSTANCE.register(IServerSideVersionedContentService.class, scm);
        // Adds the component to the workspace, then uses the root folder of that
        // workspace-component configuration as the parent of every file.
        IComponent component = scm.createComponent("comp", null, null, null);
        IWorkspace ws = scm.createWorkspace(null, "ws", "", null, null, null, null, null, null).getWorkspace();
        scm.updateComponents(ws, null, new IComponentOpDescriptor[] { IComponentOpDescriptor.FACTORY.addComponent(component, false) }, false, null, null, null);
        IFolder root = scm.configurationRootFolder(ServiceConfigurationProvider.FACTORY.create(ws, component), null, null, null);
        IChangeSetHandle cs = (IChangeSetHandle) scm.createChangeSet(ws, component, "c", true, null, null, null).getItem();
        ICommitParameter commit = ICommitParameter.FACTORY.create(cs);
        List<IFileItem> files = new ArrayList<>();
        String[][] named = { { "A.java", "class A {}" }, { "B.java", "// Copyright\nclass B {}" }, { "c.txt", "no" } };
        for (String[] n : named) {
            IFileItem f = (IFileItem) IFileItem.ITEM_TYPE.createItem();
            f.setName(n[0]);
            f.setParent(root);
            byte[] bytes = n[1].getBytes(StandardCharsets.UTF_8);
            FileContent c = new FileContent();
            // The hash comes from a fresh stream over the same bytes that storeContent then
            // receives, so the content record and the stored bytes share one hash. Size is the
            // UTF-8 byte count, for example 10 for class A {}.
            c.setHash(ContentHash.valueOf(new ByteArrayInputStream(bytes)));
            c.setSize(bytes.length);
            c.setCharacterEncoding("UTF-8");
            scm.storeContent(c.getHash(), bytes.length, new ByteArrayInputStream(bytes));
            f.setContent(c);
            // All three files go into one commit parameter, so a single batchCommit saves them in
            // the one change set.
            commit.addItemToSave(f);
            files.add(f);
        }
        scm.batchCommit(ws, new ICommitParameter[] { commit }, null, null, null);
        UpdateReport report = new UpdateReport();
        for (IFileItem f : files) {
            ItemUpdateReport u = new ItemUpdateReport();
            u.setItem(f);
            // Records the state handle the configuration holds for the file after the commit;
            // retrieveItemsFromConfig is given one handle, so element 0 is that file's result.
            u.setNewCurrentState(scm.retrieveItemsFromConfig(new ConfigurationHandle(ws, component), new IVersionableHandle[] { f }, null, null)[0].getStateHandle());
            report.addUpdate(component, u);
        }
        // The delta exposes the report and names the workspace as its history source.
        IChangeHistoryModificationDelta delta = new IChangeHistoryModificationDelta() {
            public IUpdateReport getUpdateReport() {
                return report;
            }

            public IContextHandle getHistorySource() {
                return ws;
            }
        };
        // Returns the single delta only when the requested class is one it implements, such as
        // IChangeHistoryModificationDelta, and an empty iterable for any other kind.
        IScmDeltaSource source = new IScmDeltaSource() {
            @SuppressWarnings("unchecked")
            public <T> Iterable<T> getDeltas(Class<T> kind) {
                return kind.isInstance(delta) ? Collections.singletonList((T) delta) : Collections.emptyList();
            }
        };
        // Pairs the server deliver operation id with the delta source above; run just returns
        // null.
        AdvisableOperation operation = new AdvisableOperation("com.ibm.team.scm.server.deliver", source, null) {
            public IOperationReport run(IBehaviorConfiguration configuration, org.eclipse.core.runtime.IProgressMonitor monitor) {
                return null;
            }
        };
        List<IAdvisorInfo> problems = new ArrayList<>();
        // Each problem info keeps its data in slot 0, its problem object in slot 1 and its
        // severity in slot 2; severity reads as ERROR until it is set.
        IAdvisorInfoCollector collector = new IAdvisorInfoCollector() {
            public IAdvisorInfo createProblemInfo(String summary, String description, String type) {
                Object[] fields = new Object[3];
                return new IAdvisorInfo() {
                    public String getIdentifier() {
                        return type;
                    }

                    public int getSeverity() {
                        return fields[2] == null ? ERROR : (Integer) fields[2];
                    }

                    public void setSeverity(int severity) {
                        fields[2] = severity;
                    }

                    public String getSummary() {
                        return summary;
                    }

                    public String getDescription() {
                        return description;
                    }

                    public void setData(Object data) {
                        fields[0] = data;
                    }

                    public Object getData() {
                        return fields[0];
                    }

                    public Object getProblemObject() {
                        return fields[1];
                    }

                    public void setProblemObject(Object problemObject) {
                        fields[1] = problemObject;
                    }
                };
            }

            // An exception info means the advisor failed, so the test fails at once with the
            // summary and the cause.
            public IReportInfo createExceptionInfo(String summary, Throwable throwable) {
                throw new AssertionError(summary, throwable);
            }

            // Collects each reported info in problems for the assertions below.
            public void addInfo(IReportInfo info) {
                problems.add((IAdvisorInfo) info);
            }
        };
        // The root has no attributes. Its children give the file pattern, the required text and
        // the text to insert, each under the attribute name its getAttribute answers. The pattern
        // .*\.java matches A.java and B.java but not c.txt.
        IProcessConfigurationElement config = element("followup-action", null, null, element("filePattern", "pattern", ".*\\.java"),
                element("requiredText", "text", "Copyright"), element("insertText", "text", "// Copyright"));

        new RequiredContentAdvisor().run(operation, config, collector, new NullProgressMonitor());

        // Exactly one problem is expected. Its data, a string, must name A.java in a fileName
        // attribute and must mention neither B.java nor c.txt.
        assertEquals(1, problems.size());
        String data = (String) problems.get(0).getData();
        assertTrue(data.contains("fileName=\"A.java\""), data);
        assertFalse(data.contains("B.java"), data);
        assertFalse(data.contains("c.txt"), data);
    }
}
