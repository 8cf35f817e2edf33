/*
 * Exposes one shared instance with a factory that returns a fresh helper object on each call, plus
 * Ecore meta-data built on demand. The Literals constants are created when that interface is first
 * used, for example by getProcessChangeEventCheck. Each constant goes through Meta, which makes
 * the single EPackage on its first call and hands back one EClass per name. The project area
 * attribute and reference are added to that class's features once, during that initialization.
 */
package com.ibm.team.process.internal.common;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The process component's package: the factory of its helper values, the item types by class, and
 * the meta-data (namespace "com.ibm.team.process") of the project area features the stale data
 * reconciler treats together.
 */
public class ProcessPackage {

	public static final String NS_URI = "com.ibm.team.process"; //$NON-NLS-1$

	public static final ProcessPackage eINSTANCE = new ProcessPackage();

	private final ProcessFactory fFactory = new ProcessFactory();

	public ProcessFactory getProcessFactory() {
		return fFactory;
	}

	/** The item type of the change event checkpoint. */
	public EClass getProcessChangeEventCheck() {
		return Literals.PROCESS_CHANGE_EVENT_CHECK;
	}

	public static class ProcessFactory {

		public RemoteProcessConsumerEntry createRemoteProcessConsumerEntry() {
			return new RemoteProcessConsumerEntry();
		}

		public CurrentIterationInfo createCurrentIterationInfo() {
			return new CurrentIterationInfo();
		}

		public ProcessDefinitionTranslation createProcessDefinitionTranslation() {
			return new ProcessDefinitionTranslation();
		}

		public TranslationEntry createTranslationEntry() {
			return new TranslationEntry();
		}
	}

	public interface Literals {

		EClass PROJECT_AREA = Meta.eClass(ProjectArea.class.getSimpleName());

		EAttribute PROJECT_AREA__INTERNAL_IS_PROCESS_PROVIDER = Meta.attribute(PROJECT_AREA, "internalIsProcessProvider"); //$NON-NLS-1$

		EReference PROJECT_AREA__INTERNAL_REMOTE_PROCESS_CONSUMERS = Meta.reference(PROJECT_AREA, "internalRemoteProcessConsumers"); //$NON-NLS-1$

		EClass PROCESS_CHANGE_EVENT_CHECK = Meta.eClass(ProcessChangeEventCheck.ITEM_TYPE.getName());
	}

	private static class Meta {

		private static final Map<String, EClass> CLASSES = new HashMap<String, EClass>();
		private static EPackage fPackage;

		/**
		 * Synchronized so that concurrent first calls create one package and one class per name. A
		 * second call with "ProjectArea" returns the cached EClass instead of adding another
		 * classifier.
		 */
		static synchronized EClass eClass(String name) {
			if (fPackage == null) {
				fPackage = EcoreFactory.eINSTANCE.createEPackage();
				fPackage.setName("process"); //$NON-NLS-1$
				fPackage.setNsURI(NS_URI);
				fPackage.setNsPrefix("process"); //$NON-NLS-1$
			}
			EClass eClass = CLASSES.get(name);
			if (eClass == null) {
				eClass = EcoreFactory.eINSTANCE.createEClass();
				eClass.setName(name);
				fPackage.getEClassifiers().add(eClass);
				CLASSES.put(name, eClass);
			}
			return eClass;
		}

		/**
		 * Each call adds a new boolean feature to the owner, with no check for a same-named one;
		 * only the Literals initializers call it.
		 */
		static EAttribute attribute(EClass owner, String name) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName(name);
			attribute.setEType(EcorePackage.Literals.EBOOLEAN);
			owner.getEStructuralFeatures().add(attribute);
			return attribute;
		}

		static EReference reference(EClass owner, String name) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			reference.setName(name);
			// Containment with upper bound -1 makes this a many-valued reference whose targets the
			// project area owns.
			reference.setContainment(true);
			reference.setUpperBound(-1);
			owner.getEStructuralFeatures().add(reference);
			return reference;
		}
	}
}
