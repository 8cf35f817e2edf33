/*
 * Plain holder that pairs an upload id with its upload time.
 */
package com.ibm.team.process.internal.service;

class Cache {
    public String uploadId;
    public long uploadTime;
}
