/*
 * Stand-in for the repository server's feed renderer extension (host code that can't be had): the
 * feed service asks the renderer of an event's category to fill the event's entry.
 */
package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;

public interface IChangeEventRenderer {

    /** The entry to show for the event, or null to leave it out. */
    IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry initialEntry, IChangeEvent event);
}
