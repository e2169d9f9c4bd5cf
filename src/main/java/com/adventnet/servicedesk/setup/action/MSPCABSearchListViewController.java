/*
 * Limits the CAB search list query to sites mapped either to a chosen account or to the
 * organization returned by getAvailableOrganization. The account id comes from the request, or
 * from the view's state parameter if the request has none, and is written back to state so later
 * requests without the parameter keep it. That id is put under key "1" in the thread-local scope
 * map. The parent's query is then built inside MSPThreadLocalScope.run with that map, and a join
 * and account criteria are added to it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

public class MSPCABSearchListViewController extends CABSearchListViewController
{
		public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
			{
			    System.out.println("This is inside MSPCABSearchListViewController ");
				String accountId = viewCtx.getRequest().getParameter("accountId");
				System.out.println("The account id is :::" + accountId);
				if(accountId == null) {
					accountId = (String)viewCtx.getStateParameter("accountId");
					System.out.println("Inside account null case  :::" + accountId);
				}
				// This is stored even when it is null, which clears any earlier state value.
				viewCtx.setStateParameter("accountId", accountId);
				String finalAccountId=accountId;
				HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
				// getCurrentMap's map is changed in place, so key "1" is also set on the map the
				// thread already holds.
				scopeMap.put("1", finalAccountId);
				return MSPThreadLocalScope.run(scopeMap, ()->{
					// The parent builds its query inside the scope, so any scope-aware code it
					// calls sees this account id.
					SelectQuery sql = super.fetchAndCacheSelectQuery(viewCtx);
					System.out.println("The value of sql from super is :::" + sql);
					// The inner join drops sites that have no AccountSiteMapping row.
					sql.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
					Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), finalAccountId, QueryConstants.EQUAL);
					Criteria mspCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), ServiceDeskUtil.getInstance().getAvailableOrganization(), QueryConstants.EQUAL);
					// Example: with organization 1 and account 5 the filter is ACCOUNTID = 1 OR
					// ACCOUNTID = 5. That filter is then ANDed with the parent's criteria, if
					// there are any.
					mspCriteria = mspCriteria.or(accountCriteria);
					Criteria oldCriteria=sql.getCriteria();
					if(oldCriteria != null) {
						mspCriteria=mspCriteria.and(oldCriteria);
					}
					sql.setCriteria(mspCriteria);
					System.out.println("The value of criteria is :::" + mspCriteria);
					System.out.println("The value of sql at the end of MSPCABSearchListViewController" + sql);
					return sql;
				});
		}
}
