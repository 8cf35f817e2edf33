/*
 * Stand-in for a friend server of the repository server (host code that can't be had).
 */
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;

public interface IFriend {

    String getId();

    String getTitle();

    URI getRootServicesLocation();

    /** The URL prefix the friend's OAuth keys are good for. */
    String getOAuthDomain();

    /** Whether the friend is an application of this server's own team server. */
    boolean isInternal();
}
