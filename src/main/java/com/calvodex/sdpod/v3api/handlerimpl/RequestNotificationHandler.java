/*
 * Converts a notification's address lists between arrays of {"email_id"} objects and
 * comma-separated columns, and mails each newly added notification. Writing goes through
 * convertToDO, which joins each given array into one column. Reading goes through convertToJSON,
 * which splits each column back, so a bean that is read always holds all three keys. add lets the
 * inherited add store the row first, then takes the stored bean from the result and sends the mail
 * from it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications (e-mails) of a request (Notification rows): the addresses "to", "cc" and "bcc" ([{"email_id"}])
 * are kept as comma-separated lists. A new notification is mailed through the notification factory, for the
 * request's requester.
 */
public class RequestNotificationHandler extends DefaultEntityHandler {
	private static final Logger LOGGER = Logger.getLogger(RequestNotificationHandler.class.getName());
	/**
	 * Pairs of key and column, e.g. "cc" with CCADDRESS; both conversions loop over this table.
	 */
	private static final String[][] ADDRESSES = {{"to", "TOADDRESS"}, {"cc", "CCADDRESS"}, {"bcc", "BCCADDRESS"}};

	public RequestNotificationHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Joins each object's email_id with commas, e.g. two objects with "a" and "b" give "a,b"; a
	 * null or empty array gives null instead of empty text.
	 */
	private static String addressList(JSONArray emailIds) {
		StringJoiner list = new StringJoiner(",");
		for (int i = 0; emailIds != null && i < emailIds.length(); i++) {
			list.add(emailIds.getJSONObject(i).getString("email_id"));
		}
		return list.length() == 0 ? null : list.toString();
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Row row = dataObject.getRow(entity.getTableName());
		for (String[] address : ADDRESSES) {
			// Only keys sent as arrays are written here; an empty array clears the column to null.
			if (bean.optJSONArray(address[0]) != null) {
				row.set(address[1], addressList(bean.getJSONArray(address[0])));
			}
		}
		return dataObject;
	}

	/**
	 * A mail that cannot go out is logged; the notification stays stored.
	 */
	@Override
	protected APIResult add(APIRequest apiRequest) throws Exception {
		APIResult result = super.add(apiRequest);
		NotificationBean bean = (NotificationBean) result.er.getResultJSON(EntityOperation.ADD).get(entity.getName());
		// With no "to" address nothing is sent.
		if (addressList(bean.getEmailTO()) != null) {
			try {
				Long requestId = bean.getEntityBeanObject("request").getId();
				// The requester comes from the request's WorkOrder row; when none is found, the
				// calling user's id is passed in its place.
				Object requester = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), "REQUESTERID");
				NotificationFactory.getInstance().sendMailNotification(null, addressList(bean.getEmailTO()), bean.optString("subject"), bean.isNull("description") ? "" : bean.getString("description"),
						addressList(bean.getEmailCC()), addressList(bean.getEmailBCC()), null, null, requester != null ? (Long) requester : apiRequest.userId, null, null, null, "Request", requestId, true);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The notification could not be mailed", e);
			}
		}
		return result;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
		NotificationBean bean = (NotificationBean) super.convertToJSON(apiRequest, dataObject);
		Row row = dataObject.getRow(entity.getTableName());
		for (String[] address : ADDRESSES) {
			JSONArray emailIds = new JSONArray();
			// A null column gives an empty array; otherwise split keeps the stored order, e.g.
			// "a,b" gives two objects.
			for (String emailId : row.get(address[1]) == null ? new String[0] : row.getString(address[1]).split(",")) {
				emailIds.put(new JSONObject().put("email_id", emailId));
			}
			bean.put(address[0], emailIds);
		}
		return bean;
	}
}
