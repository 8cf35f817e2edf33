/*
 * Exposes one shared instance whose factory creates four advice types; each create call returns a
 * new, unfilled object.
 */
package com.ibm.team.process.internal.common.advice;

/** The factory of the advice types. */
public class AdvicePackage {

	public static final AdvicePackage eINSTANCE = new AdvicePackage();

	/**
	 * Created once per package instance, so every caller of getAdviceFactory on eINSTANCE gets the
	 * same factory.
	 */
	private final AdviceFactory fFactory = new AdviceFactory();

	public AdviceFactory getAdviceFactory() {
		return fFactory;
	}

	public static class AdviceFactory {

		public OperationReport createOperationReport() {
			return new OperationReport();
		}

		public ReportInfo createReportInfo() {
			return new ReportInfo();
		}

		public ProcessExtensionData createProcessExtensionData() {
			return new ProcessExtensionData();
		}

		public ConfigurationElement createConfigurationElement() {
			return new ConfigurationElement();
		}
	}
}
