package com.ibm.team.filesystem.common;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The OSLC SCM service: answers GET, HEAD and REPORT requests for SCM resources below its URL. */
public interface IOslcScmService {

    /**
     * method names the HTTP verb; only GET, HEAD and REPORT are answered.
     */
    void service(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
