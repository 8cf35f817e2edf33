/*
 * Builds a catch-all "internal-field-changes" history detail for each changed item state by
 * comparing it with its predecessor field by field. addAllFieldChanges reads every declared field
 * of the state's class and its superclasses through reflection, then any EMF structural feature
 * not already covered, and passes each old and new pair to compare. compare drops bookkeeping
 * fields, asks areEqual whether the values differ, and records either a text difference for the
 * team area hierarchy or a plain update. areEqual moves from identity and equals to field-specific
 * rules in ProcessItemComparisonUtil, then recurses element by element into maps, collections and
 * arrays. All methods are static and share no state.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.INamed;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamAreaHierarchyRecord;
import com.ibm.team.process.internal.common.TeamAreaHierarchyTag;
import com.ibm.team.process.internal.common.util.TeamAreaHierarchy;
import com.ibm.team.process.internal.service.ProcessItemComparisonUtil;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ItemHistoryInspectionUtil {
    
    /**
     * Does nothing unless addToAllDetails is true, or addToEmptyDetails is true and historyDetails
     * is still empty; for example, flags (true, false) with two existing details return at once.
     * Otherwise one detail is appended for each state that has a predecessor.
     */
    public static void addAllFieldChanges(List<IHistoryItem> changedStates, Collection<HistoryDetail> historyDetails, boolean addToEmptyDetails, boolean addToAllDetails) {
        // don't do anything unless specfically asked to
        if (!addToAllDetails && !(addToEmptyDetails && (historyDetails.size() == 0)))
            return;

        for (IHistoryItem itemState : changedStates) {
            IHistoryItem previousState = null;
            // A failed fetch leaves previousState null, so the check below skips just this state
            // and the loop goes on with the rest.
            try {
                previousState = itemState.getPredecessor();
            }
            catch(TeamRepositoryException e) {
                // ignore if predecessor item not found
            }
            if (previousState == null) 
                continue;
            
            Object current = itemState.getState();
            Object previous = previousState.getState();
            
            String label = getLabel(current);
            HistoryDetail detail = new HistoryDetail("internal-field-changes", "ALL FIELDS: " + label); //$NON-NLS-1$ //$NON-NLS-2$
            Set<String> fields = new HashSet<String>();
            // Walks from the runtime class up to Object so that private superclass fields are
            // compared too; field.get throws IllegalArgumentException when previous is not an
            // instance of the declaring class, and that field is then skipped.
            for (Class clazz = current.getClass(); clazz != null; clazz = clazz.getSuperclass()) 
                for (Field field : clazz.getDeclaredFields())
                    try {
                        // Needed to read private and protected fields.
                        field.setAccessible(true);
                        Object oldValue = field.get(previous);
                        Object newValue = field.get(current);
                        compare(oldValue, newValue, field.getName(), previous, current, detail);
                        // A name is recorded only after its field was read, so the EMF pass below
                        // can still cover a feature whose same-named field could not be read.
                        fields.add(field.getName());
                    }
                    catch (IllegalArgumentException e) {
                        //ignore
                    }
                    catch (IllegalAccessException e) {
                        //ignore
                    }
                
            // EMF features are compared only where no Java field of the same name was compared, so
            // one value is not reported twice.
            if (current instanceof EObject) {
                for (EStructuralFeature feature : ((EObject)current).eClass().getEAllStructuralFeatures() )
                    if (!fields.contains(feature.getName())) {
                        Object oldValue = ((EObject)previous).eGet(feature);
                        Object newValue = ((EObject)current).eGet(feature);
                        compare(oldValue, newValue, feature.getName(), previous, current, detail);
                    }
            }
            // The detail is added even when no update was found, so a state identical to its
            // predecessor still yields an empty detail.
            detail.setChangedState(itemState);
            historyDetails.add(detail);
        }
    }

    /**
     * Tries getName, then getLabel, then getId, and takes the first non-blank string; if none
     * gives one, the simple class name, such as "ProjectArea", is used.
     */
    private static String getLabel(Object current) {
        String name = tryToGetStringFromMethod(current, "getName"); //$NON-NLS-1$
        if (name == null)
            name = tryToGetStringFromMethod(current, "getLabel"); //$NON-NLS-1$
        if (name == null)
            name = tryToGetStringFromMethod(current, "getId"); //$NON-NLS-1$
        return (name != null) ? name : current.getClass().getSimpleName();
    }

    private static String tryToGetStringFromMethod(Object object, String method) {
        try {
            // Any failure, such as a missing method, an exception from the call, or a null return
            // (whose toString throws), is caught and gives null.
            String name = object.getClass().getMethod(method).invoke(object).toString();
            if (name != null && name.trim().length() > 0)
                return name;
        }
        catch (Exception e) {
            // ignore
        }       
        return null;
    }
    
    /**
     * scope is the field or feature name; previous and current are the whole states, passed along
     * so areEqual can apply rules that need the owning object.
     */
    private static void compare(Object oldValue, Object newValue, String scope, Object previous, Object current, HistoryDetail detail) {
        // skip bookkeeping fields that are not user changes
        if (current instanceof IItem) {
            // These checks go by name only, so a field with one of these names on an IItem, or on
            // a process area or EObject below, is never reported.
            if (scope.equals("predecessor") || scope.equals("modifiedBy") || scope.equals("stateId")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
        }
        if (current instanceof IProcessArea) { 
            if (scope.equals("fProcessDataLock") || scope.equals("fMutex") || scope.equals("fTeamDataMutex")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
        }
        if (current instanceof EObject) {
            if (scope.equals("eProperties") || scope.equals("eAdapters")) //$NON-NLS-1$ //$NON-NLS-2$
                return;
        }
        
        if (areEqual(oldValue, newValue, scope, previous, current))
            return;
        
        // Both sides use canBeNull false, so a missing hierarchy becomes an empty string rather
        // than null before it is passed to TextDifferencer.
        if ("fTeamAreaHierarchy".equals(scope)) { //$NON-NLS-1$
            // show the team area hierarchy as a text difference instead of a plain update
            detail.addDifference(new HistoryDetail.Difference(TextDifferencer.diff(
                    toString(oldValue, false), toString(newValue, false), null), scope));
        }
        else { 
            // Other fields keep null for a missing side; for example, a field set from null to "x"
            // is recorded as an update from null to "x".
            detail.addUpdate(new HistoryDetail.Update(toString(oldValue), toString(newValue), scope));
        }
        
    }

    
    /**
     * Returns true only when the values are judged the same; null against non-null always counts
     * as a change.
     */
    private static boolean areEqual(Object oldValue, Object newValue, String field, Object previous, Object current) {
        if (oldValue == newValue)
            return true;
        if (oldValue == null || newValue == null)
            return false;
        if (newValue.equals(oldValue))
            return true;
        
        // field-specific comparisons
        if ("fDescription".equals(field) && current instanceof INamed) { //$NON-NLS-1$
            // The field-specific rules pass the whole previous and current states, not the two
            // field values, to ProcessItemComparisonUtil.
            return ProcessItemComparisonUtil.equalDescriptions((INamed) previous, (INamed) current);
        }
        if ("internalProcessDescription".equals(field) && current instanceof IProcessArea) { //$NON-NLS-1$
            return ProcessItemComparisonUtil.equalProcessDescriptions((IProcessArea)previous, (IProcessArea) current);
        }
        if ("fTeamAreaHierarchy".equals(field) && current instanceof ProjectArea) { //$NON-NLS-1$
            return ProcessItemComparisonUtil.isSameTeamAreaHierarchy((ProjectArea)current, (ProjectArea)previous);    
        }
        if ("fTeamData".equals(field) && current instanceof ProcessArea) { //$NON-NLS-1$
            return ProcessItemComparisonUtil.equalTeamData(((ProcessArea) previous).getTeamDataRecords(), ((ProcessArea) current).getTeamDataRecords());
        }
        
        // generic equals failed, so try more specific conditions
        if (oldValue instanceof Map) return areEqual((Map)oldValue, (Map)newValue, field, previous, current);
        // EMap is tested before Collection because an EMap is an EList of entries and would
        // otherwise be compared by position.
        if (oldValue instanceof EMap) return areEqual((EMap)oldValue, (EMap)newValue, field, previous, current);
        if (oldValue instanceof Collection) return areEqual((Collection)oldValue, (Collection)newValue, field, previous, current);
        if (oldValue instanceof Object[]) return areEqual((Object[])oldValue, (Object[])newValue, field, previous, current);
        // Handles are compared by item id only, so two handles to the same item count as equal.
        if (oldValue instanceof IItemHandle) return ((IItemHandle) oldValue).sameItemId((IItemHandle) newValue);
        // Content is equal when both content ids have the same UUID value.
        if (oldValue instanceof IContent) 
            return ((IContent) oldValue).getContentId().getUuidValue().equals(((IContent)newValue).getContentId().getUuidValue());
        
        // Any other value that failed equals is reported as changed.
        return false;
    }
    
    
    /**
     * Equal when the sizes match and each old key maps to an equal non-null new value; for
     * example, {a=1} against {b=1} fails at the lookup of a. Element comparisons pass a null field
     * name, so no field-specific rule fires inside.
     */
    private static boolean areEqual(Map oldValue, Map newValue, String field, Object previous, Object current) {
        if (oldValue.size() == newValue.size()) {
            for (Iterator iter = oldValue.entrySet().iterator(); iter.hasNext();) {
                Map.Entry nextOldEntry = (Map.Entry) iter.next();
                Object nextNewValue = newValue.get(nextOldEntry.getKey());
                if ((nextNewValue == null) || !areEqual(nextOldEntry.getValue(), nextNewValue, null, previous, current)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    
    /**
     * Same key-by-key check as the Map version, applied to EMF maps.
     */
    private static boolean areEqual(EMap oldValue, EMap newValue, String field, Object previous, Object current) {
        if (oldValue.size() == newValue.size()) {
            for (Iterator iter = oldValue.entrySet().iterator(); iter.hasNext();) {
                Map.Entry nextOldEntry = (Map.Entry) iter.next();
                Object nextNewValue = newValue.get(nextOldEntry.getKey());
                if ((nextNewValue == null) || !areEqual(nextOldEntry.getValue(), nextNewValue, null, previous, current)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Team data and hierarchy lists are judged from the owning states; other collections are
     * compared in iteration order, so [a, b] against [b, a] counts as changed.
     */
    private static boolean areEqual(Collection oldValue, Collection newValue, String field, Object previous, Object current) {
        if ("teamDataRecords".equals(field) && previous instanceof ProcessArea) { //$NON-NLS-1$
            return ProcessItemComparisonUtil.equalTeamData((List) oldValue, (List) newValue);
        }
        if (("teamAreaHierarchyTags".equals(field) || "teamAreaHierarchyRecords".equals(field)) && previous instanceof ProjectArea) { //$NON-NLS-1$ //$NON-NLS-2$
            return ProcessItemComparisonUtil.isSameTeamAreaHierarchy((ProjectArea) current, (ProjectArea) previous);
        }
        
        if (oldValue.size() == newValue.size()) {
            // iter2 needs no hasNext check because both sizes were found equal above.
            for (Iterator iter1 = oldValue.iterator(), iter2 = newValue.iterator(); iter1.hasNext();) {
                Object nextOldValue = iter1.next();
                Object nextNewValue = iter2.next();
                if (!areEqual(nextOldValue, nextNewValue, null, previous, current)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    
    /**
     * Arrays are compared position by position, like ordered collections.
     */
    private static boolean areEqual(Object[] oldValue, Object[] newValue, String field, Object previous, Object current) {
        if (oldValue.length == newValue.length) {
            for (int i = 0; i < oldValue.length; i++) {
                Object nextOldValue = oldValue[i];
                Object nextNewValue = newValue[i];
                if (!areEqual(nextOldValue, nextNewValue, null, previous, current)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    

    
    /**
     * Update values keep null as null.
     */
    private static String toString(Object value) {
        return toString(value, true);
    }
    /**
     * A TeamAreaHierarchy is rendered from its project area's records and tags; other values use
     * toString, and null becomes null or "" depending on canBeNull.
     */
    private static String toString(Object value, boolean canBeNull) {
        if (value instanceof TeamAreaHierarchy) { // list the hierarchy's records and tags as readable text
            ProjectArea projectArea = (ProjectArea) ((TeamAreaHierarchy) value).getProjectArea();
            
            // Parents and children are flattened in record order, and a null is inserted before
            // the children of every record but the first and printed as a dashed separator; for
            // example, records P1[C1, C2] and P2[C3] give parents P1, P2 and children C1, C2,
            // --------, C3.
            List<ITeamAreaHandle> parents= new ArrayList();
            List<ITeamAreaHandle> children = new ArrayList();
            List<TeamAreaHierarchyRecord> records = projectArea.getTeamAreaHierarchyRecords();
            for(int i=0;i<records.size();i++) {
                parents.add(records.get(i).getParent());
                if (i > 0) 
                    children.add(null);
                children.addAll(records.get(i).getChildren());
            }
            String string = "parents:\n"; //$NON-NLS-1$
            for (ITeamAreaHandle teamAreaHandle : parents) {
                string += teamAreaHandle.getItemId().getUuidValue() + "\n"; //$NON-NLS-1$
            }
            string += "children:\n"; //$NON-NLS-1$
            for (ITeamAreaHandle teamAreaHandle : children) {
                string += (teamAreaHandle ==null ? "--------\n" : teamAreaHandle.getItemId().getUuidValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Timelines and roots use the same layout, with each tag's development line as the
            // parent and each tag's roots separated by dashes.
            List<IDevelopmentLineHandle> timelines= new ArrayList();
            List<ITeamAreaHandle> roots = new ArrayList();
            List<TeamAreaHierarchyTag> tags = projectArea.getTeamAreaHierarchyTags();
            for(int i=0;i<tags.size();i++) {
                timelines.add(tags.get(i).getDevelopmentLine());
                if (i > 0) 
                    roots.add(null);
                roots.addAll(tags.get(i).getRoots());
            }
            string += "timelines:\n"; //$NON-NLS-1$
            for (IDevelopmentLineHandle developmentLineHandle : timelines) {
                string += developmentLineHandle.getItemId().getUuidValue() + "\n"; //$NON-NLS-1$
            }
            string += "roots:\n"; //$NON-NLS-1$
            for (ITeamAreaHandle teamAreaHandle : roots) {
                string += (teamAreaHandle ==null ? "--------\n" : teamAreaHandle.getItemId().getUuidValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            return string;
        }
        
        if (value != null)
            return value.toString();
        return canBeNull ? null : ""; //$NON-NLS-1$
    }

}
