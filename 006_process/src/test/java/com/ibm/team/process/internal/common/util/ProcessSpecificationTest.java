/*
 * Tests permission lookup for a process run over a project area and one team area held in memory,
 * and tests the text editing of a process specification. The first test stores the specification
 * as content, gives contributors roles through member(), and asks a process built by process()
 * which save actions each one may perform. It asks once more after the team adds its own
 * customization. The second test gets from the writeable model the edits that grant a new
 * permission, applies them to the text by offset, and parses the result again. process() reads
 * items from fItems and content from fContents, so both must be filled before a process is asked
 * anything.
 */
package com.ibm.team.process.internal.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.advice.runtime.ILicenseChecker;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.ContentService;

/** What a process specification (and a team's customization) lets a member do. */
public class ProcessSpecificationTest {

	/**
	 * The dev role may perform only the nested modify/name action of save. The lead role's save
	 * element lists no actions, and the first test shows that this grants every action of save.
	 */
	private static final String SPECIFICATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //
			+ "<process-specification xmlns=\"http://com.ibm.team.process\">\n" //
			+ "  <role-definitions>\n" //
			+ "    <role-definition id=\"lead\" name=\"Lead\" cardinality=\"single\"/>\n" //
			+ "    <role-definition id=\"dev\" name=\"Developer\"/>\n" //
			+ "  </role-definitions>\n" //
			+ "  <team-configuration>\n" //
			+ "    <permissions>\n" //
			+ "      <role id=\"dev\"><operation id=\"save\"><action id=\"modify\"><action id=\"name\"/></action></operation></role>\n" //
			+ "      <role id=\"lead\"><operation id=\"save\"/></role>\n" //
			+ "    </permissions>\n" //
			+ "  </team-configuration>\n" //
			+ "</process-specification>\n";

	/**
	 * JUnit injects a fresh temporary directory for each test, and it is used as the root of the
	 * content store.
	 */
	@TempDir
	java.nio.file.Path fTemp;

	/**
	 * Items by id, served by fetchCompleteItem in process(). Only the first test fills this map.
	 */
	private final Map<UUID, IItem> fItems = new HashMap<UUID, IItem>();
	private ContentService fContents;

	@Test
	public void permissionsFollowTheMembersRolesInTheFirstScopeThatConfiguresTheOperation() throws Exception {
		// The store is created here instead of in a field initializer because the temp directory
		// is injected only after the test instance is constructed.
		fContents = new ContentService(fTemp.toString());
		IProjectArea project = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		// The specification is stored as content under SPECIFICATION_KEY, and the process later
		// reads it back through createStringFromContent.
		project.getProcessData().put(AbstractProcess.SPECIFICATION_KEY, fContents.storeText("text/xml", SPECIFICATION, null));
		ITeamArea team = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		team.setProjectArea(project);
		project.getTeamAreaHierarchy().addRoot((ITeamAreaHandle) team.getItemHandle(), null);
		// Both items are registered because the process fetches them by handle id.
		fItems.put(project.getItemId(), project);
		fItems.put(team.getItemId(), team);
		IContributorHandle dev = member(team, "dev");
		IContributorHandle lead = member(team, "lead");
		// This handle is never added to the team, so it holds no role.
		IContributorHandle stranger = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		// A slash joins an action to its nested action, so modify/name matches the nested name
		// action of the dev role.
		String[] actions = { "modify/name", "modify/members" };

		// Traced: dev gets true, false because only modify/name is listed. lead gets both because
		// its save element lists no actions. stranger gets neither. "other" is configured by no
		// role, and every user is permitted it.
		assertArrayEquals(new boolean[] { true, false }, process(project, dev).getPermittedActions(team, "save", actions, null));
		assertArrayEquals(new boolean[] { true, true }, process(project, lead).getPermittedActions(team, "save", actions, null));
		assertArrayEquals(new boolean[] { false, false }, process(project, stranger).getPermittedActions(team, "save", actions, null));
		assertArrayEquals(new boolean[] { true, true }, process(project, stranger).getPermittedActions(team, "other", actions, null));

		// the team's customization configures "save" too, so it decides for the team area
		team.getProcessData().put(AbstractProcess.CUSTOMIZATION_KEY, fContents.storeText("text/xml",
				"<team-customization xmlns=\"http://com.ibm.team.process\"><permissions><role id=\"dev\">"
						+ "<operation id=\"save\"><action id=\"modify\"><action id=\"members\"/></action></operation>"
						+ "</role></permissions></team-customization>", null));
		// The team's customization is now the only configuration found, and its source area is the
		// team itself.
		OperationPermissionsConfiguration[] found = process(project, dev).getPermissionConfigurations(team, null, "save", actions, null);
		// dev now gets the customization's modify/members and loses modify/name, because the
		// specification's entry no longer decides for this team.
		assertArrayEquals(new boolean[] { false, true }, process(project, dev).getPermittedActions(team, "save", actions, null));
		assertTrue(found.length == 1 && found[0].getSource().getSourceArea() == team);
		// The customization has no entry for lead, so lead gets nothing, even though the
		// specification grants it the whole save operation.
		assertArrayEquals(new boolean[] { false, false }, process(project, lead).getPermittedActions(team, "save", actions, null));
	}

	@Test
	public void aGrantIsSplicedIntoTheSpecificationText() throws Exception {
		// With COMPUTE_ELEMENT_OFFSETS on, the parsed elements carry their positions in the text,
		// and the start and end offsets of the returned changes depend on those positions.
		WriteableProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
			@Override
			protected com.ibm.team.process.internal.common.model.ModelGenerator createModelGenerator() {
				com.ibm.team.process.internal.common.model.ModelGenerator generator = super.createModelGenerator();
				generator.setDirective(com.ibm.team.process.internal.common.model.ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// The test treats a null result as a parse without problems.
		assertNull(model.initialize(SPECIFICATION));
		// SEPARATOR joins the operation, the action and the nested action, giving save, modify,
		// members.
		ProcessModelChange[] changes = model.grantTeamConfigurationPermissions("dev",
				new PermissionPath[] { new PermissionPath("save" + ConfigurationPath.SEPARATOR + "modify" + ConfigurationPath.SEPARATOR + "members") });
		StringBuffer text = new StringBuffer(SPECIFICATION);
		for (ProcessModelChange change : changes) {
			// Each change replaces only the text between its offsets with its XML, which leaves
			// the XML declaration and the rest of the document intact.
			text.replace(change.getStartOffset(), change.getEndOffset(), change.getXMLSourceChange());
		}
		assertTrue(text.toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<process-specification"));
		WriteableProcessSpecificationModel changed = new WriteableProcessSpecificationModel();
		// Parsing the edited text again shows that the splice is well formed. It also shows that
		// the new members action sits beside the existing name action under modify, and that both
		// roles and the namespace are kept.
		assertNull(changed.initialize(text.toString()));
		OperationPermissionsConfiguration save = changed.getTeamConfiguration().getPermissions().getRoleElement("dev").getOperation("save");
		assertNotNull(save.getAction("modify").getAction("members"));
		assertNotNull(save.getAction("modify").getAction("name"));
		assertTrue(changed.getRoleDefinitions().length == 2);
		assertTrue("http://com.ibm.team.process".equals(changed.getRoot().getNamespaceURI()));
	}

	/**
	 * Adds a new contributor to the team and assigns it every role in a freshly parsed
	 * specification whose id equals roleId. An id that matches no role gives an empty assignment.
	 */
	private IContributorHandle member(ITeamArea team, String roleId) throws Exception {
		IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		team.addMember(contributor);
		WriteableProcessSpecificationModel model = new WriteableProcessSpecificationModel();
		model.initialize(SPECIFICATION);
		List<IRole> roles = new ArrayList<IRole>();
		for (IRole role : model.getRoleDefinitions()) {
			if (role.getId().equals(roleId)) {
				roles.add(role);
			}
		}
		team.setRoleAssignments(contributor, roles.toArray(new IRole[roles.size()]));
		return contributor;
	}

	/** The process as the server runs it, over this test's items and contents, asked by a user. */
	private AbstractProcess process(IProjectArea project, final IContributorHandle user) {
		// The repository hooks are replaced by in-memory lookups. The hooks for development lines,
		// advice, licences and attachments return null or an empty array.
		return new AbstractProcess(project, new ProcessModelCache(10)) {
			protected IDevelopmentLine getDevelopmentLine(IProcessArea area, IProgressMonitor monitor) {
				return null;
			}

			protected OperationAdviceManager getOperationAdviceManager() {
				return null;
			}

			protected IItem fetchCompleteItem(IItemHandle handle, IProgressMonitor monitor) {
				return fItems.get(handle.getItemId());
			}

			// Items are fetched one at a time, so a handle whose id is missing from fItems leaves
			// null at its index.
			protected IItem[] fetchCompleteItems(IItemHandle[] handles, IProgressMonitor monitor) {
				IItem[] items = new IItem[handles.length];
				for (int i = 0; i < handles.length; i++) {
					items[i] = fetchCompleteItem(handles[i], monitor);
				}
				return items;
			}

			// Copies the stored content into memory and decodes it as UTF-8, the encoding the
			// specification declares.
			protected String createStringFromContent(IContent content, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				fContents.retrieveContent(content, out);
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}

			protected CurrentIterationInfo[] getCurrentIterationInfos(IDevelopmentLine line, IProgressMonitor monitor) {
				return new CurrentIterationInfo[0];
			}

			// The user passed to process() is the contributor whose permissions are computed.
			protected IContributorHandle getContributor() {
				return user;
			}

			protected ILicenseChecker getLicenseChecker() {
				return null;
			}

			protected IProcessAttachment doGetProcessAttachment(IProcessContainer container, String path, IProgressMonitor monitor) {
				return null;
			}
		};
	}
}
