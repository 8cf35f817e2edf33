package com.ibm.team.filesystem.common.internal.rich.rest.dto;

public class ContentStatusDTO {
}
