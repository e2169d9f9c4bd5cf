/*
 * Adds MSP rules to site handling: deciding whether a site may be deleted, and cleaning up sites
 * when their account is archived. checkDeletionForMSP runs permission, default-site and last-site
 * checks in turn, and each check signals failure by throwing an Exception whose message names the
 * reason. That message is then turned into a localized INFO message. The archive helpers
 * deactivate sites one by one and flag their queues as deleted.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteUtil extends SiteUtil {
    
    private static Logger logger = Logger.getLogger(MSPSiteUtil.class.getName());
    private static MSPSiteUtil util = null;
    
    protected MSPSiteUtil() throws Exception {
    }

    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public synchronized static MSPSiteUtil getInstance() throws Exception {
	    if (util == null) {
	        util = new MSPSiteUtil();
	    }
	    return util;
    }
 
    /**
     * Throws "DefaultSite" when any AccountDefinition row has this site as its DEFAULTSITEID.
     */
    private void chkDefaultSiteforaccount(Long siteId) throws Exception {

	    Criteria criteria = null;
	    if(siteId != null){
	        criteria = new Criteria(Column.getColumn("AccountDefinition", "DEFAULTSITEID"),siteId,QueryConstants.EQUAL);
	    }
	    DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition",criteria);
	    try{
	        if(dataObject.containsTable("AccountDefinition")){
		        throw new Exception("DefaultSite");
	        }
	    } catch (NullPointerException np) {
	        np.printStackTrace();
	    }
	    
    }
    /**
     * Throws "LastSite" when the site's account has exactly one site mapping of a site not deleted, and
     * throws too when it has none. A site in no account is no account's last site.
     */
    private void checkLastSite(Long siteId) throws Exception {
	    // Only non-deleted sites are counted. An account with active site 10 and deleted site 11
	    // gives count 1 and throws "LastSite". No matching rows at all throws a message that
	    // checkDeletionForMSP does not map.
	    SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
	    Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
	    if (accountId == null) {
	        return;
	    }
	    query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
	    Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accountId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
	    query.setCriteria(criteria);
	    DataObject dataObject = DataAccessUtil.getInstance().get(query);
	    if(dataObject.containsTable("AccountSiteMapping")){
	        int count =  dataObject.size("AccountSiteMapping");
	        if(count == 1) {
	            throw new Exception("LastSite");
	        }
	    } else {
	        throw new Exception("Impossible scenario!");
	    }
    }
    
	
	/**
	 * Under an MSP license, criteria is ignored and the sites come only from the not-deleted set
	 * for ids.
	 */
	public DataObject getSiteDOForDeleteForMSP(Long[] ids, Criteria criteria) throws Exception {
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			return MSPDeskUtil.getInstance().getNotDeletedSites(ids);
		}
		else
			return 	super.getBaseSiteDOForDelete(ids, criteria);
	}

	public void checkAccountPermission(Long siteId) throws Exception {
		// Only account admins without SDAdmin are checked, against the account that owns the site.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
			Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
			if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
	    		throw new Exception("UnAuthorized");
			}
		}
	}
	
    public boolean checkDeletionForMSP(APIRequest apiRequest, EntityMessages messages) throws Exception
    {
        Long siteID = apiRequest.inputData.getCurrentEntityID();
		boolean deletable = true;
    	// Order matters: the first check to throw ends the rest, so its reason alone is reported.
    	try {
    		checkAccountPermission(siteID);
    		chkDefaultSiteforaccount(siteID);
    		checkLastSite(siteID);
		} catch (Exception e) {
			e.printStackTrace();
			deletable = false;
			JSONObject returnJSON = new JSONObject();
            // Exception messages that match none of these branches leave "message" unset, and only
            // the site name is sent.
            if( "LastSite".equals(e.getMessage()))
            {
                returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.msp.admin.site.deletesite.failure.lastSite"));
		    }else if("DefaultSite".equals(e.getMessage())){
		        returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.msp.defsite.delete" ));
		    } else if("AssetsNotEmpty".equals(e.getMessage()))
            {
                returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
            }
		    else if ("UnAuthorized".equals(e.getMessage())) {
	            returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.api.unauthorized"));
		    }
			returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
			messages.addMessageObject(MessageType.INFO, 4005, returnJSON);
		}
       return deletable;
	
    }
    
    /**
     * Casts each element to Long. A wrong type or a failing deactivation throws and stops the
     * remaining sites.
     */
    public void deactivateSitesForAccountArchive (Object[] siteIds) throws Exception {
        for(Object siteId : siteIds) {
        	logger.log(Level.INFO, "deactivateSitesForAccountArchive invoked for site : {0}", siteId);
            deactivateSites((Long)siteId);
        }
    }
    
    public void deleteChildEntitiesForAccountArchive (Object[] siteIds) {
        // One try wraps the whole loop, so a failure on one site skips the later sites and the
        // queue update, and the error is logged at INFO instead of being thrown.
        try{
        for(Object siteId : siteIds) {
        	logger.log(Level.INFO, "deleteChildEntitiesForAccountArchive invoked for site : {0}", siteId);
            deleteChildEntity((Long)siteId);
        }
        updateSiteGroupsAsInactive(siteIds);
        } catch(Exception ex){
        	logger.log(Level.INFO, "Swallowing exception in deleteChildEntitiesForAccountArchive : ", ex);
        }
    }
    
    /**
     * A single update flags every QueueDefinition row whose SITEID is in siteIds as deleted.
     */
    private void updateSiteGroupsAsInactive (Object[] siteIds) throws Exception {
    	UpdateQuery upd = new UpdateQueryImpl("QueueDefinition");
    	upd.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds, QueryConstants.IN));
    	upd.setUpdateColumn("ISDELETED", true);
    	DataAccessUtil.getInstance().update(upd);
    }

    public void handleTechAccMappingOnSiteDeleteForMSP(APIRequest apiRequest) throws Exception {
    	Long siteID = apiRequest.inputData.getCurrentEntityID();
    	
    	
    	// Loads the site's existing config settings rows, which handleTechAccMappings receives
    	// along with the literal -1 and the "delete" action.
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
    	sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
    	sq.setCriteria(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL));
    	DataObject oldSiteConfSettingDO  = DataAccessUtil.getInstance().get(sq);
    	MSPDeskUtil.getInstance().handleTechAccMappings(siteID, oldSiteConfSettingDO, new Long("-1"), "delete", true);
    	
    }    

    

    public void addRowToUserSiteMapping() throws Exception {}

}
