/*
 * Stand-in for an entry of the repository server's feeds (host code that can't be had).
 */
package com.ibm.team.repository.service.feed;

public interface IFeedEntry {

    IFeedText getTitle();

    void setSummary(IFeedText summary);

    void setLink(IFeedLink link);

    void addNamespace(String prefix, String uri);

    void addTextElement(String qualifiedName, IFeedText text);
}
