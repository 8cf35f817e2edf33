package com.ibm.team.filesystem.common.internal.rest2.dto;

public class Rest2DTOFactory {
}
