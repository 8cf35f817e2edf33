package com.ibm.team.process.common.advice.runtime;

/** Runs operations with the advice their process configures. */
public interface IOperationAdviceManager {
}
