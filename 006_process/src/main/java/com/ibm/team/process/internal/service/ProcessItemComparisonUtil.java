/*
 * Compares pairs of process items field by field: descriptions, process settings, timelines, team
 * data lists and a project area's team-area hierarchy. Each public method returns false at the
 * first difference it finds, and true only after every compared part matches. Two private helpers
 * handle nulls: equalObjects treats two nulls or the same reference as equal and otherwise uses
 * equals, and isSameItem does the same for item handles using sameItemId. Lists and arrays are
 * compared by position, so the same elements in a different order count as different.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.INamed;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamAreaHierarchyRecord;
import com.ibm.team.process.internal.common.TeamAreaHierarchyTag;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;

import java.util.Iterator;
import java.util.List;

public class ProcessItemComparisonUtil {

	
    /**
     * Both items and both descriptions are dereferenced without checks, so none of them may be
     * null. Summaries are compared with equals, but details are compared by the UUID of their
     * content id rather than by the content objects themselves.
     */
    public static boolean equalDescriptions(INamed p, INamed l) {

    	IDescription pDesc = p.getDescription();
    	IDescription lDesc = l.getDescription();
        if (!equalObjects(pDesc.getSummary(), lDesc.getSummary())) {
        	return false;
        }
        IContent pDetails = pDesc.getDetails();
        IContent lDetails = lDesc.getDetails();
        // Details differ if exactly one side is null, or if both exist and their content-id UUIDs
        // differ; both null counts as equal.
        if ((pDetails == null && lDetails != null) || (lDetails == null && pDetails != null) ||
        	((pDetails != null && lDetails != null) && !pDetails.getContentId().getUuidValue().equals(lDetails.getContentId().getUuidValue()))) {
        	return false;
        }

        return true;
    }
    			
    private static boolean equalObjects(Object o1, Object o2) {
        // Example: (null, null) is the same reference and gives true; (null, "a") gives false at
        // the null test; ("a", null) gives false because "a".equals(null) is false.
        if (o1 != o2 && (o1 == null || !o1.equals(o2))) {
            return false;
        }

        return true;
    }
    			
    /**
     * The three strings are checked the same way: null matches only null, and a non-null value
     * from p is compared to l's with equals.
     */
    public static boolean equalProcessDescriptions(IProcessArea p, IProcessArea l) {

        String s1 = p.getProcessName();
        String s2 = l.getProcessName();
        if ((s1 == null && s2 != null) || (s1 != null && !s1.equals(s2))) {
            return false;
        }

        s1 = p.getProcessContentPath();
        s2 = l.getProcessContentPath();
        if ((s1 == null && s2 != null) || (s1 != null && !s1.equals(s2))) {
            return false;
        }
        
        s1 = p.getProcessSummary();
        s2 = l.getProcessSummary();
        if ((s1 == null && s2 != null) || (s1 != null && !s1.equals(s2))) {
            return false;
        }

        return true;
    }
    
    /**
     * Details here go through equalObjects, which uses the content objects' equals, not the
     * content-id UUIDs that equalDescriptions compares.
     */
    public static boolean equalTimeline(IDevelopmentLine p, IDevelopmentLine l) {

		if (!equalObjects(
			p.getProjectArea().getItemId(),
			l.getProjectArea().getItemId())) {
			return false;
		}
		if (!equalObjects(p.getId(), l.getId())) {
			return false;
		}
		if (!equalObjects(p.getName(), l.getName())) {
			return false;
		}
		if (!equalObjects(p.getDescription().getSummary(), l.getDescription().getSummary())) {
			return false;
		}
		if (!equalObjects(p.getDescription().getDetails(), l.getDescription().getDetails())) {
			return false;
		}
		if (!equalObjects(p.getStartDate(), l.getStartDate())) {
			return false;
		}
		if (!equalObjects(p.getEndDate(), l.getEndDate())) {
			return false;
		}
		if (!equalObjects(p.isArchived(), l.isArchived())) {
			return false;
		}

		// The current iteration ids must match, or both timelines must have no current iteration.
		if (!equalObjects(p.getCurrentIteration() == null ? null : p.getCurrentIteration().getItemId(),
				          l.getCurrentIteration() == null ? null : l.getCurrentIteration().getItemId())) {
		    return false;
		}

		// Iterations must match position by position by item id, so the same iterations in another
		// order fail. Each array element is dereferenced, so none may be null.
		IIterationHandle[] pIterations = p.getIterations();
		IIterationHandle[] lIterations = l.getIterations();
		if (pIterations.length != lIterations.length) {
			return false;
		}
		for (int i = 0; i < pIterations.length; i++) {
			if (!equalObjects(pIterations[i].getItemId(), lIterations[i].getItemId())) {
				return false;
			}
		}	

		return true;
	}
    
    /**
     * Both lists are expected to hold TeamDataRecord entries. Each key and each getValue2 value on
     * the p side must be non-null, because equals is called on them.
     */
    public static boolean equalTeamData(List pTeamData, List lTeamData) {
        if (pTeamData.size() != lTeamData.size()) {
            return false;
        }

        Iterator it1 = pTeamData.iterator();
        Iterator it2 = lTeamData.iterator();
        
        // The size check above guarantees that it2 still has an element every time it1 does, so
        // it2.next() cannot run out.
        while (it1.hasNext()) {
            TeamDataRecord p  = (TeamDataRecord)it1.next();
            TeamDataRecord l = (TeamDataRecord)it2.next();

            if (!p.getKey().equals(l.getKey()) || !p.getValue2().equals(l.getValue2())) {
                return false;
            }

        }
        return true;
    }
    
    /**
     * Runs in two phases. First each hierarchy tag is checked by development line and ordered
     * roots, then each hierarchy record by parent and ordered children. The first mismatch in
     * either phase ends the comparison.
     */
    public static boolean isSameTeamAreaHierarchy(ProjectArea p, ProjectArea q) {
        List pTeamAreaHierarchyTags = p.getTeamAreaHierarchyTags();
        List qTeamAreaHierarchyTags = q.getTeamAreaHierarchyTags();

        if (pTeamAreaHierarchyTags.size() != qTeamAreaHierarchyTags.size()) {
            return false;
        }

        for (int i = 0; i < pTeamAreaHierarchyTags.size(); i++) {
            TeamAreaHierarchyTag pHierarchyTag = (TeamAreaHierarchyTag) pTeamAreaHierarchyTags
                    .get(i);
            TeamAreaHierarchyTag qHierarchyTag = (TeamAreaHierarchyTag) qTeamAreaHierarchyTags
                    .get(i);
            // isSameItem treats two null handles as the same, so tags with no development line on
            // either side match.
            if (!isSameItem(pHierarchyTag.getDevelopmentLine(), qHierarchyTag.getDevelopmentLine())) {
                return false;
            }
            
            List pRoots = pHierarchyTag.getRoots();
            List qRoots = qHierarchyTag.getRoots();
            
            if (pRoots.size() != qRoots.size()) {
                return false;
            }
            
            for (int j = 0; j < pRoots.size(); j++) {
                ITeamAreaHandle pRoot = (ITeamAreaHandle) pRoots.get(j);
                ITeamAreaHandle qRoot = (ITeamAreaHandle) qRoots.get(j);
                if (!isSameItem(pRoot, qRoot)) {
                    return false;
                }
            }
        }

        // Records are only compared once every tag has matched.
        List pHierarchyRecords = p.getTeamAreaHierarchyRecords();
        List qHierarchyRecords = q.getTeamAreaHierarchyRecords();
        
        if (pHierarchyRecords.size() != qHierarchyRecords.size()){
        	return false;
        }
            
        for (int i = 0; i < pHierarchyRecords.size(); i++) {
            TeamAreaHierarchyRecord pHierarchyRecord = (TeamAreaHierarchyRecord) pHierarchyRecords.get(i);
            TeamAreaHierarchyRecord qHierarchyRecord = (TeamAreaHierarchyRecord) qHierarchyRecords.get(i);
            if (!isSameItem(pHierarchyRecord.getParent(), qHierarchyRecord
                    .getParent())) {
                return false;
            }

            List pChildren = pHierarchyRecord.getChildren();
            List qChildren = qHierarchyRecord.getChildren();
            if(pChildren.size() != qChildren.size()){
            	return false;
            }
            for (int j = 0; j < pChildren.size(); j++) {
            	ITeamAreaHandle pChild = (ITeamAreaHandle)pChildren.get(j);
            	ITeamAreaHandle qChild = (ITeamAreaHandle)qChildren.get(j);
            	if (!isSameItem(pChild, qChild)) {
            		return false;
            	}
            }
        }

        return true;
    }
    
    /**
     * Two nulls or the same handle give true, a null p with a non-null q gives false, and
     * otherwise sameItemId decides on p's side.
     */
    private static boolean isSameItem(IItemHandle p,IItemHandle q) {
        if (p != q && (p == null || !p.sameItemId(q))) {
            return false;
        }

        return true;
    }
}
