/*
 * Builds the select queries and criteria that the archive views run. These are list and detail
 * queries over Arc_WorkOrder, requester scope criteria on its REQUESTERID, and a query over the
 * live WorkOrder table that leaves out what a do-not-archive subquery selects. The protected
 * members are hooks a subclass may replace. Because the constructor is protected, instances come
 * only from subclasses or this package.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Queries of archived requests (Arc_WorkOrder): the list, a request's detail, the requester scopes, and
 * the rule that picks live requests (WorkOrder) to archive.
 */
public class SDArchiveQueryUtil {

    protected SDArchiveQueryUtil() throws Exception {
    }

    /**
     * The status criteria of a filter view, limited to the user's own requests.
     */
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria) throws Exception {
        Criteria ownCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
        return APIFrameworkUtil.mergeCriteria(statusCriteria, ownCriteria);
    }

    protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        // Selects every Arc_WorkOrder column, with no criteria or sort of its own.
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
        return sq;
    }

    /**
     * The requests a requester sees: his own.
     */
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
        return new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, QueryConstants.EQUAL);
    }

    /**
     * Widens the requester scope for a manager role; no role of the help desk itself widens it.
     */
    protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterID, Integer managerRole) throws Exception {
        return requesterScopeCriteria;
    }

    public SelectQuery getDetailViewQuery(Long id, boolean includeUDF) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
        // Only the archived table is read, so a request still in WorkOrder is not found here.
        sq.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        return sq;
    }

    /**
     * The live requests the archive rule of the type takes: those the do-not-archive query (selecting
     * WORKORDERID) does not select, all for none.
     */
    public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String type, Boolean isArchiveDelete) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        // With a subquery, only WorkOrder ids NOT IN the subquery's WORKORDERID column are kept;
        // e.g. if it selects 10 and 11, every other request is taken. With null, the condition is
        // NOT IN an empty array, so every live request is taken.
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), doNotArchiveQuery != null ? new DerivedColumn("WORKORDERID", doNotArchiveQuery) : new Long[0], QueryConstants.NOT_IN));
        return sq;
    }
}
