/*
 * Stand-in for the repository server's web UI initializer extension (host code that can't be
 * had): the web UI asks each initializer for the data its page starts with.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.json.JSONObject;

public interface IWebUIInitializer {

    /** The page's start data, or null for none. */
    JSONObject getInitializationData();
}
