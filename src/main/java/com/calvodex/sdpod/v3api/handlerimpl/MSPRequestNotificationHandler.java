/*
 * Prepares request notifications before they are stored, and narrows recipient choices.
 * convertToDO works on the current NotificationBean in order. Under an MSP license it can add the
 * request account's managers to CC, and for conversations it may move CC to TO. It then passes the
 * addresses to MSPUserAdminUtil's blocked-address filter and either hands off to the parent
 * conversion or rejects the notification. For the recipient field, processCriteria rewrites the
 * allowed-value criteria so that, under its license condition, a Contact type filter also matches
 * organization users.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestNotificationHandler extends RequestNotificationHandler {

	public MSPRequestNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId,
																 Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
		Criteria returnCri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
		// Only the recipient field is rewritten; other referring fields keep the parent's
		// criteria.
		if("recipient".equals(referringField.getName())){
			returnCri = processCriteria(returnCri);
		}
		return returnCri;

	}

	private static Logger logger = Logger.getLogger(MSPRequestNotificationHandler.class.getName());
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		
		NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		
		//to add account managers as CC if flag is true
		if(ServiceDeskUtil.getInstance().isMSPLicense() && notifyBean.has("sendAccManagersEnabled") && notifyBean.getBoolean("sendAccManagersEnabled") && notifyBean.has("request")) {
			// The request, its account and that account's managers are looked up only when
			// sendAccManagersEnabled is true and the bean names a request.
			Long woID = notifyBean.getJSONObject("request").getLong("id");
			Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
			Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(new Long(accountID));
			if (!accManagers.isEmpty()) {
				// Manager emails are appended to any existing CC list rather than replacing it.
				JSONArray ccArray = (notifyBean.getEmailCC() != null) ? notifyBean.getEmailCC() : new JSONArray();
				JSONObject accManagerEmail;
				Iterator accmgrs = accManagers.keySet().iterator();
				while(accmgrs.hasNext()){
					Long accManagerId = (Long) accmgrs.next();
					ArrayList userDetails = (ArrayList) accManagers.get(accManagerId);
					// Index 2 of each manager's detail list is read as the email, and managers
					// without one are skipped.
					String emailId = (String)userDetails.get(2);
					if(emailId != null){
						accManagerEmail = new JSONObject();
						accManagerEmail.put("email_id",emailId);
						ccArray.put(accManagerEmail);
					}
				}
				notifyBean.setEmailCC(ccArray);
				}
				}
		//to move the CC users to TO if notifying CC users is enabled, notification type is conversation and no TO address is given
		if (ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED && !notifyBean.has("to") && notifyBean.getNotificationType() != null && "conversation".equals(notifyBean.getNotificationType())) {
			JSONArray ccArray = notifyBean.getEmailCC();
			if (ccArray != null && !ccArray.equals("")) {
				notifyBean.setEmailTO(ccArray);
				notifyBean.setEmailCC(new JSONArray());
			}
		}
		
		HashMap<String, Object> allMailIdMap = new HashMap<>();
		allMailIdMap.put("TO", notifyBean.getEmailTO());
		// Missing CC and BCC lists are replaced by empty arrays before the map goes to the
		// blocked-address filter. The check below then reads TO from the bean.
		allMailIdMap.put("CC",notifyBean.getEmailCC() != null ? notifyBean.getEmailCC() : new JSONArray());
		allMailIdMap.put("BCC",notifyBean.getEmailBCC() != null ? notifyBean.getEmailBCC() : new JSONArray());
		MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(allMailIdMap);
		
		// Storing proceeds if at least one TO address remains, for request drafts, or for
		// conversation notifications; otherwise error 4001 is raised on field to.
		if ((notifyBean.getEmailTO() != null && notifyBean.getEmailTO().length() >= 1) || "request_draft".equals(apiRequest.entity.getName()) || "conversation".equals(notifyBean.getNotificationType())) 
		{
		return super.convertToDO(apiRequest);
		}
		else {
			throw new SDPAPIException("TO Address is blocked", 4001, "to");
	    }
	}

	/**
	 * Recursively rebuilds a criteria tree. Compound nodes are rebuilt from their processed
	 * children, and a TYPEID leaf equal to the Contact type becomes Contact OR OrganizationUser.
	 * Without an SCP license, or when organization users already count as contacts, the criteria
	 * is returned unchanged.
	 */
	private Criteria processCriteria(Criteria cri) throws Exception {

		if (ServiceDeskUtil.getInstance().isSCPLicense() && !MSPUserAPIUtil.getInstance().isOrganizationUserAsContact()) {
			if (cri != null) {
				if (cri.getOperator() != null) {
					String operator = cri.getOperator().trim();
					Criteria left_criteria = processCriteria(cri.getLeftCriteria());
					Criteria right_criteria = processCriteria(cri.getRightCriteria());
					// Null children collapse: if one side is null the other stands alone, and if
					// both are null the node becomes null. Any operator other than or is rebuilt
					// as and.
					if (left_criteria == null && right_criteria == null) {
						cri = null;
					} else if (left_criteria == null) {
						cri = right_criteria;
					} else if (right_criteria == null) {
						cri = left_criteria;
					} else {
						if (operator.equalsIgnoreCase("or")) {
							cri = left_criteria.or(right_criteria);
						} else {
							cri = left_criteria.and(right_criteria);
						}
					}
				} else if (cri.getColumn() != null && cri.getColumn().getColumnAlias().equals("TYPEID") 
						   && cri.getValue() != null) {
					Long contactSDUserTypeID = MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact");
					// Example: TYPEID equal to Contact's id becomes SDUser TYPEID equal to Contact
					// OR equal to OrganizationUser. A TYPEID leaf with any other value is kept.
					if (contactSDUserTypeID.equals(cri.getValue())) {
						Criteria contactCrit = new Criteria(Column.getColumn("SDUser","TYPEID"),MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact"), QueryConstants.EQUAL);
						Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser","TYPEID"),MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), QueryConstants.EQUAL);
						cri = contactCrit.or(orgUserCrit);
					}
				}

			}

			return cri;
		}
		return cri;
	}
	
}
