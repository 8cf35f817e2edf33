/*
 * Checks the process service's cache of recently changed project areas within one process. A saved
 * area is published to the cache, and each reader passes its own map in which the service notes
 * what it has already returned. A clean call then drops aged entries. The item service comes from
 * the host registry, which must be started before any save.
 */
package com.ibm.team.process.internal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The project area change listeners of every node learn of a change through the recently
 * changed cache: each node sees a changed state once, and old entries are dropped.
 */
class RecentlyChangedProjectAreasTest {

	@BeforeAll
	static void startHost() {
		TeamServiceRegistry.INSTANCE.start(new String[0]);
	}

	private static IProjectArea save(IProjectArea area) throws Exception {
		// saveItem gives back the saved copy, whose new state id is what the cache later reports.
		return (IProjectArea) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class).saveItem(area);
	}

	@Test
	void eachNodeSeesEachStateOnceUntilCleaned() throws Exception {
		ProcessService service = new ProcessService();
		IProjectArea created = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
		created.setName("p1");
		IProjectArea first = save(created);
		service.updateRecentlyChangedProjectAreasGlobalCache(new IProjectArea[] { first });

		// Stands for one node's memory; the service updates it, so a second read with the same map
		// returns nothing new.
		Map<String, String> node = new HashMap<String, String>();
		IProjectAreaHandle[] changed = service.getRecentlyChangedProjectAreas(node);
		assertEquals(1, changed.length);
		assertEquals(first.getItemId(), changed[0].getItemId());
		assertEquals(0, service.getRecentlyChangedProjectAreas(node).length);

		IProjectArea second = (IProjectArea) first.getWorkingCopy();
		second.setName("p2");
		second = save(second);
		service.updateRecentlyChangedProjectAreasGlobalCache(new IProjectArea[] { second });
		// A new state of the same area is returned once more to the same node.
		changed = service.getRecentlyChangedProjectAreas(node);
		assertEquals(1, changed.length);
		assertEquals(second.getStateId(), changed[0].getStateId());

		// The pause lets the entry age before cleaning with 1, after which even a fresh node map
		// sees no entries.
		Thread.sleep(5);
		service.cleanRecentlyChangedProjectAreasGlobalCache(1);
		assertEquals(0, service.getRecentlyChangedProjectAreas(new HashMap<String, String>()).length);
	}
}
