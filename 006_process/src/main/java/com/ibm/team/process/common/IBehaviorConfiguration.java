package com.ibm.team.process.common;

/** The behavior configured for an operation: the configuration its advisors and participants get. */
public interface IBehaviorConfiguration {
}
