/*
 * Stand-in for a link of the repository server's feeds (host code that can't be had).
 */
package com.ibm.team.repository.service.feed;

public interface IFeedLink {

    String getHref();
}
