/*
 * Round-trips a project area through the synchronization mappers. The item is mapped to a
 * representation, written as XML and read back, then mapped to new items, with contributors passed
 * as user URLs. A second test checks that a PUT whose ETag does not match the item's state is
 * refused. The service context answers only what these paths need and throws for the rest.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants.Method;
import com.ibm.team.process.internal.service.synchronization.representations.ProjectAreaRepresentation;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.Test;

class SynchronizationMapperTest {

	/**
	 * Prefix of every contributor URL; the UUID after it identifies the user.
	 */
	private static final String USERS = "https://localhost/jts/users/"; //$NON-NLS-1$

	/** Users are named by URL, as the repository's user service would. */
	private final IServiceContext context = new IServiceContext() {
		// Whatever interface is asked for, the contributor service is returned, and Class.cast
		// throws ClassCastException for any other interface.
		public <T> T getPeerService(Class<T> serviceInterface) {
			return serviceInterface.cast(new IContributorService() {
				public IContributor fetchContributorByUserId(String userId) {
					throw new UnsupportedOperationException();
				}

				public String getURIForContributor(IContributorHandle contributor) {
					// A contributor with UUID u becomes USERS + u, and getContributorForURI cuts
					// the prefix off again, so the two calls undo each other.
					return USERS + contributor.getItemId().getUuidValue();
				}

				public String getURIForUserId(String userId) {
					throw new UnsupportedOperationException();
				}

				public IContributorHandle getContributorForURI(String uri) {
					// The handle carries only the UUID, with no state id.
					return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(uri.substring(USERS.length())), null);
				}
			});
		}

		public String getTeamRepositoryURL() {
			return "https://localhost/jts"; //$NON-NLS-1$
		}

		public Log getLog() {
			return null;
		}

		public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) {
			throw new UnsupportedOperationException();
		}
	};

	@Test
	void projectAreaSentAsXmlComesBackWithItsMembers() throws Exception {
		IProjectArea projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		projectArea.setName("Alpha"); //$NON-NLS-1$
		projectArea.getDescription().setSummary("The alpha project"); //$NON-NLS-1$
		IContributorHandle member = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		projectArea.addMember(member);

		// Maps the in-memory item for a GET; the representation it gives is what the XML step
		// serializes.
		ProjectAreaRepresentation sent = new ProcessItemToRepresentationMapper().toRepresentation(Method.GET, projectArea, null, context);
		ProjectAreaRepresentation received = new ProjectAreaRepresentation();
		// Going through XML text checks that the fields under test survive serialization, not just
		// the mapper's in-memory copy.
		received.fromXml(sent.toXmlString());
		// A POST with no ETag, an empty content map and no existing item, so a new item is built.
		IProcessItem[] items = new RepresentationToProcessItemMapper().toProcessItems(Method.POST, received, null,
				new HashMap<String, IContent>(), null, context);

		IProjectArea created = (IProjectArea) items[0];
		assertEquals("Alpha", created.getName()); //$NON-NLS-1$
		assertEquals("The alpha project", created.getDescription().getSummary()); //$NON-NLS-1$
		assertEquals(1, created.getMembers().length);
		// The member comes back as a different handle object, so it is compared by item id.
		assertTrue(created.getMembers()[0].sameItemId(member));
	}

	@Test
	void putWithAnOutdatedETagIsRefused() throws Exception {
		IProjectArea projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		((Item) projectArea).setSavedState(UUID.generate(), new Date());
		ProjectAreaRepresentation representation = new ProjectAreaRepresentation();
		representation.name = "Alpha"; //$NON-NLS-1$

		// The ETag is a freshly generated UUID that does not match the state id set above, so the
		// PUT must fail with StaleDataException.
		assertThrows(StaleDataException.class, () -> new RepresentationToProcessItemMapper().toProcessItems(Method.PUT, representation,
				UUID.generate().getUuidValue(), new HashMap<String, IContent>(), projectArea, context));
	}
}
