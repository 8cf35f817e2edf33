/*
 * Stand-in for a text of the repository server's feeds (host code that can't be had).
 */
package com.ibm.team.repository.service.feed;

public interface IFeedText {

    enum Type {
        TEXT, HTML, XHTML
    }

    String getText();

    void setText(String text);

    Type getType();
}
