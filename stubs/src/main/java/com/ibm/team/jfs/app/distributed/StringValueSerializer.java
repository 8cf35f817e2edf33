/*
 * Stand-in for the repository server's serializer of string values of cluster maps (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.repository.service.IDistributedOperationService;

public class StringValueSerializer implements IDistributedOperationService.IValueSerializer<String> {

    public String serialize(String value) {
        return value;
    }

    public String deserialize(String text) {
        return text;
    }
}
