/*
 * Stand-in for the repository server's feed element factory (host code that can't be had).
 */
package com.ibm.team.repository.service.feed;

public interface IFeedFactory {

    IFeedText createText(String text, IFeedText.Type type);

    IFeedLink createLink(String href);
}
