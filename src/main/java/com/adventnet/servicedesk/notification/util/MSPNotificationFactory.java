/*
 * Adapts notification building and sending to per-account data. getSelectQuery joins contracts to
 * their account so that getNotificationContent finds an AccountDefinition table and can replace
 * account placeholders in the subject and description; purchase requests and orders reach their
 * account through the site or the PO instead. Outgoing mail drops blocked TO and CC addresses,
 * returns no address for UNAPPROVED users, and is sent inside a thread-local scope set to the
 * account that owns the outgoing mail server. A single instance is held in a static field and
 * created on the first getInstance call.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPNotificationFactory extends NotificationFactory
{		
	private static MSPNotificationFactory mspNotificationFactory = null;
	private Logger logger = Logger.getLogger(MSPNotificationFactory.class.getName());
	protected MSPNotificationFactory() throws Exception
	{
		logger.log(Level.INFO, " MSPNotificationFactory private constructor ");
	}
	
	public static MSPNotificationFactory getInstance() throws Exception
	{
		if(mspNotificationFactory == null){
			mspNotificationFactory = new MSPNotificationFactory();
		}
		return mspNotificationFactory;
	}
	
	@Override
	public SelectQueryImpl getSelectQuery(String moduleName, Object id)
	{   
		SelectQueryImpl sq = super.getSelectQuery(moduleName, id);
		// Left joins keep contracts with no account mapping in the result; the added columns feed
		// the AccountDefinition branch of getNotificationContent.
		if(moduleName.equals("Contract") && id != null){
			sq.addJoin(new Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN));
			sq.addJoin(new Join("ContractAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		}
		return sq;
	}

    @Override
	public String sendMailNotification(String sender,String toAddress,String title,String description,String ccAddress,String bccAddress, String contentType,String[] fileAttachments,Long userId,Long queueId,String inReplyTo,String reportTitle,String module,Long moduleId,boolean sendPartial) throws ServiceDeskException
    {
   	    try {
			HashMap<String, Object> mailAddress = new HashMap<>();
			// Only non-null TO and CC addresses go through the blocked-address filter, and BCC is
			// passed on as given.
			if(toAddress != null) {
			mailAddress.put("TO", toAddress);
		}

		if (ccAddress != null) {
			mailAddress.put("CC", ccAddress);
		}
		mailAddress = MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(mailAddress);
		// If the filtered map lacks a key, the original address is kept.
		if (mailAddress.containsKey("TO")) {
			toAddress = (String) mailAddress.get("TO");
		}

		if (mailAddress.containsKey("CC")) {
			ccAddress = (String) mailAddress.get("CC");
		}

		// Account placeholders are replaced after filtering; the last argument is true for the
		// body and false for the title, as in getNotificationContent.
		description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, module, moduleId, true);
		title = AccountAPIUtil.getInstance().replaceAccountDollarVariables(title, module, moduleId, false);
	} catch (Exception ex) {
		// A failure in any step is logged and the mail is still sent, using whatever values were
		// set before that step.
		logger.log(Level.SEVERE, " Exception while checking blocking requesters' mailIDs. ", ex);
	}
	return super.sendMailNotification(sender, toAddress, title, description, ccAddress, bccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle, module, moduleId, sendPartial);
	}

	protected NotificationUtilInterface getHDNotificationUtilInstance()
            throws Exception {
        // The class is loaded by name and instantiated on every call, so each caller gets a new
        // object.
        return (NotificationUtilInterface) Class.forName(
                        "com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil")
                        .newInstance();
    }
	
	@Override
	public String[] getNotificationContent(String templateName,DataObject dObj) throws Exception{
		String[] notificationContent = super.getNotificationContent(templateName,dObj);
		String subject = notificationContent[0];
	    String description = notificationContent[1];
		Long accId = null;
		// Only the first matching table is used, checked in this order: an AccountDefinition row
		// (present for contracts through getSelectQuery), then the account of the request's site,
		// then the PO's account. If none yields an id, the superclass content is returned
		// unchanged.
		if(dObj.containsTable("AccountDefinition") ) {
			accId = (Long) dObj.getFirstValue("AccountDefinition", "ORG_ID");  
		}else if (dObj.containsTable("PurchaseRequest")) {
			Long siteID = (Long) dObj.getFirstValue("PurchaseRequest", "SITEID");
		    accId = AccountUtil.getInstance().getAccountForSite(siteID);
		}else if (dObj.containsTable("PurchaseOrder")) {
			Long poID = (Long) dObj.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
		    accId =  MSPDeskUtil.getInstance().getPOAccountId(poID);
		}
		if (accId != null) {
				subject = AccountAPIUtil.getInstance().replaceAccountDollarVariables(subject, accId,false);
			    description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description, accId,true);
			    notificationContent[0] = subject;
			    notificationContent[1] = description;
		}
		return notificationContent;
	}
       
	@Override
	public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		// Users whose SDUser status is UNAPPROVED get null instead of an address; all others fall
		// through to the superclass.
		if(userDO.containsTable("SDUser") && "UNAPPROVED".equals(userDO.getFirstValue("SDUser", "STATUS"))){
			return null;
		}
		return super.getNotifyToAddress(userID, type);
	}

	@Override
	public String sendMail(OutgoingMail mail) throws ServiceDeskException{
		// With an SCP license the mail goes out directly, without an account scope.
		if(ServiceDeskUtil.isSCPLicense()){
			return super.sendMail(mail);
		}
		try{
			Long mailServerAccountId = MSPDeskUtil.getInstance().getAccountIdOfOutgoingServer(mail.queueId,mail.toAddress,mail.ccAddress,mail.userId);
			HashMap accMap = new HashMap<>();
			// Key "1" holds the account id as a string, or null when no owning account is found,
			// for the duration of super.sendMail.
			accMap.put("1",mailServerAccountId != null ? mailServerAccountId.toString() : mailServerAccountId);
			return MSPThreadLocalScope.run(accMap,(() -> super.sendMail(mail)));
		}catch(ServiceDeskException ex){
			throw ex;
		}catch(Exception ex){
			ex.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Exception while sending mail",ex);
			sde.setErrorCode(18009);
			throw sde;
		}

	}
}
