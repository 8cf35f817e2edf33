/*
 * Reconciles a stale save against current repository data one feature at a time, using a three-way
 * comparison of the base, the incoming merge result and the outgoing state. reconcile gathers the
 * class's features, including those inherited from supertypes in the process package. For each
 * feature it either reports a conflict, through the dependent-feature rule for project areas or
 * through mergeValues, or copies the outgoing value into the merge result. equalValues supplies
 * the structural equality used throughout: item handles and content are compared by id, and maps,
 * lists and helper objects are compared recursively.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.model.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class StaleDataReconciler {
	
	/**
	 * Outcome of merging one feature; value is meaningful only when isConflict is false.
	 */
	private static class MergeResult {
		
		boolean isConflict;
		Object value;

		MergeResult(boolean isConflict) {
			this.isConflict = isConflict;
		}

		MergeResult(Object value) {
			this.isConflict = false;
			this.value = value;
		}
	}

	/**
	 * Shared conflict marker that reconcile detects by reference, so every conflict path must
	 * return this instance.
	 */
	private final static MergeResult CONFLICT = new MergeResult(true);
	
	/**
	 * Writes merged values into the report's merge result in place and returns false if any
	 * feature conflicted; it keeps going after a conflict, so features that do not conflict are
	 * still updated.
	 */
	public boolean reconcile(IReconcileReport report) {
		boolean success = true;
		EObject eBase = (EObject) report.getBase();
		EObject eOutgoing = (EObject) report.getOutgoing();
		EObject eMergeResult = (EObject) report.getMergeResult();
		
		List<EStructuralFeature> features = new ArrayList<EStructuralFeature>();
		// Features come from the merge result's class and are then read from all three objects.
		getFeaturesToMerge(eMergeResult.eClass(), features);
		Map<EStructuralFeature, EStructuralFeature> unmergeableFeatures = getUnmergeableFeatures(eMergeResult.eClass());
		
		for (Iterator iterator = features.iterator(); iterator.hasNext(); ) {
			EStructuralFeature feature = (EStructuralFeature) iterator.next();
			MergeResult merged;
			// A dependent-feature clash counts as a conflict without consulting the base value.
			if (isUnmergeable(feature, unmergeableFeatures, eMergeResult, eOutgoing)) {
				merged = CONFLICT;
			} else {
				merged = mergeValues(eBase.eGet(feature), eMergeResult.eGet(feature), eOutgoing.eGet(feature));
			}
			if (merged == null) { // no merge required
				continue;
			} else if (merged == CONFLICT) { // merge required and conflict
				success = false;
			} else { // merge required and successful
				eMergeResult.eSet(feature, merged.value);
			}
		}	
		return success;
	}

	private boolean isUnmergeable(EStructuralFeature feature,
			Map<EStructuralFeature, EStructuralFeature> unmergeableFeatures,
			EObject eMergeResult, EObject eOutgoing) {
		// A feature with a dependent feature is unmergeable if both the dependent feature and the feature itself
		// differ between the merge result and the outgoing state.
		EStructuralFeature otherFeature = unmergeableFeatures.get(feature);
		if (otherFeature != null) {
			if (!equalValues(eMergeResult.eGet(otherFeature), eOutgoing.eGet(otherFeature)) &&
				!equalValues(eMergeResult.eGet(feature), eOutgoing.eGet(feature))) {
				return true;
			}
		}
		return false;
	}

	private Map<EStructuralFeature, EStructuralFeature> getUnmergeableFeatures(
			EClass eClass) {
		Map<EStructuralFeature, EStructuralFeature> features = new HashMap<EStructuralFeature, EStructuralFeature>();
		// Only project areas get an entry: the process-provider flag, keyed to the remote process
		// consumers feature that isUnmergeable checks alongside it.
		if (eClass.equals(ProcessPackage.Literals.PROJECT_AREA))
			features.put(ProcessPackage.Literals.PROJECT_AREA__INTERNAL_IS_PROCESS_PROVIDER, ProcessPackage.Literals.PROJECT_AREA__INTERNAL_REMOTE_PROCESS_CONSUMERS);
		return features;
	}

	/**
	 * Appends the class's own features, then recurses into supertypes whose namespace URI is the
	 * process package's, so features declared by supertypes from other packages are never merged.
	 */
	private void getFeaturesToMerge(EClass eClass, List<EStructuralFeature> featuresToMerge) {
		
		featuresToMerge.addAll(eClass.getEStructuralFeatures());
		
		// Add features from super types that are in the ProcessPackage
		List<EClass> superTypes = eClass.getESuperTypes();
		for (Iterator<EClass> iterator = superTypes.iterator(); iterator.hasNext();) {
			EClass superType = (EClass) iterator.next();
			if (superType.getEPackage().getNsURI().equals("com.ibm.team.process")) { //$NON-NLS-1$
				getFeaturesToMerge(superType, featuresToMerge);
			}
		}

	}

	/*
	 * Returns null if no merge is required, CONFLICT if the values cannot be merged,
	 * or a result carrying the outgoing value otherwise:
	 * - base is null: an outgoing value is taken if the merged value is null, else conflict
	 * - outgoing differs from base: the outgoing value is taken if the merged value equals base, else conflict
	 * - outgoing equals base: no merge required
	 */
	private MergeResult mergeValues(Object base, Object merged, Object out) {
		// For example, base "A", merged "A" and outgoing "C" give a result carrying "C"; merged
		// "B" instead gives CONFLICT; base and outgoing both null means nothing to merge.
		if (base == null) {
			if (out != null) {
				return merged == null ? new MergeResult(out) : CONFLICT;
			}
		} else {
			if (!equalValues(out, base)) {
				return equalValues(merged, base) ? new MergeResult(out) : CONFLICT;
			}
		}
		return null;
	}

	/**
	 * Branch order matters: an EMap is also a List, so it must be converted to a map before the
	 * List branch can see it. A null paired with a non-null, or two values of unrelated kinds,
	 * falls through to false.
	 */
	public static boolean equalValues(Object source, Object target) {
		if (source == null && target == null) {
			return true;
		}
		else if (source instanceof IItemHandle && target instanceof IItemHandle) {
			return ((IItemHandle)source).sameItemId((IItemHandle)target);
		}
		else if (source instanceof IContent && target instanceof IContent) {
			// Content objects are equal when their content ids are equal, whatever the object
			// identity.
			return ((IContent)source).getContentId().equals(((IContent)target).getContentId());
		}
		else if (source instanceof EMap && target instanceof EMap) { 
			return equalValues(((EMap) source).map(), ((EMap) target).map());
		}
		else if (source instanceof Helper && target instanceof Helper) { 
			// Helpers are compared over the source class's own features, each value recursing
			// through equalValues.
			EObject eSource = (EObject)source;
			EObject eTarget = (EObject)target;
			List features = eSource.eClass().getEStructuralFeatures();
			for (Iterator iterator = features.iterator(); iterator.hasNext(); ) {
				EStructuralFeature feature = (EStructuralFeature) iterator.next();
				if (!equalValues(eSource.eGet(feature), eTarget.eGet(feature))) {
					return false;
				}
			}
			return true;
		}
		else if (source instanceof Map<?,?> && target instanceof Map<?,?>) {
			Map sourceMap = (Map) source;
			Map targetMap = (Map) target;
			// Each source key's value is compared with the target's value for that key; a key
			// missing from the target reads as null there, which matches only a null source value.
			if (sourceMap.size() == targetMap.size()) {
				Iterator iterator = sourceMap.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					Object s = sourceMap.get(key);
					Object t = targetMap.get(key);
					if (!equalValues(s, t)) {
						return false;
					}
				}
				return true; // same size and all entries equal
			} else {
				return false; // different size
			}
		}
		else if (source instanceof List<?> && target instanceof List<?>) {
			List sourceList = (List) source;
			List targetList = (List) target;
			
			// Order-insensitive: each source element needs only some equal element in the target,
			// so [a, b] and [b, a] compare equal.
			if (sourceList.size() == targetList.size()){
				for(int i=0; i<sourceList.size(); i++){
					Object s = sourceList.get(i);
					if(!findInList(s, targetList)){
						return false;
					}
				}
				return true;
			}else{ // different size
				return false; 
			}
		}
		else if (source != null && target != null) { 
			// integers, booleans, Strings, ...
			return source.equals(target);
		}
		return false; // otherwise different
	}

	/**
	 * Linear search with equalValues, so a list comparison costs about the product of the two
	 * sizes.
	 */
	private static boolean findInList(Object s, List targetList) {
		Iterator iterator = targetList.iterator();
		while(iterator.hasNext()){
			Object t = iterator.next();
			if(equalValues(s,t)){
				return true;
			}
		}
		return false;
	}
}
