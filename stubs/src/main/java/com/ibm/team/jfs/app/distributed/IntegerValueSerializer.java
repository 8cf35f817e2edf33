/*
 * Stand-in for the repository server's serializer of integer values of cluster maps (host code
 * that can't be had).
 */
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.repository.service.IDistributedOperationService;

public class IntegerValueSerializer implements IDistributedOperationService.IValueSerializer<Integer> {

    public String serialize(Integer value) {
        return value.toString();
    }

    public Integer deserialize(String text) {
        return Integer.valueOf(text);
    }
}
