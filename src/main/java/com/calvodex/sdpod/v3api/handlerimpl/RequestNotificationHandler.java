package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications (e-mails) of a request (Notification rows): the addresses "to", "cc" and "bcc" ([{"email_id"}])
 * are kept as comma-separated lists.
 */
public class RequestNotificationHandler extends DefaultEntityHandler {
	private static final String[][] ADDRESSES = {{"to", "TOADDRESS"}, {"cc", "CCADDRESS"}, {"bcc", "BCCADDRESS"}};

	public RequestNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Row row = dataObject.getRow(entity.getTableName());
		for (String[] address : ADDRESSES) {
			JSONArray emailIds = bean.optJSONArray(address[0]);
			if (emailIds != null) {
				StringJoiner list = new StringJoiner(",");
				for (int i = 0; i < emailIds.length(); i++) {
					list.add(emailIds.getJSONObject(i).getString("email_id"));
				}
				row.set(address[1], list.length() == 0 ? null : list.toString());
			}
		}
		return dataObject;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
		NotificationBean bean = (NotificationBean) super.convertToJSON(apiRequest, dataObject);
		Row row = dataObject.getRow(entity.getTableName());
		for (String[] address : ADDRESSES) {
			JSONArray emailIds = new JSONArray();
			for (String emailId : row.get(address[1]) == null ? new String[0] : row.getString(address[1]).split(",")) {
				emailIds.put(new JSONObject().put("email_id", emailId));
			}
			bean.put(address[0], emailIds);
		}
		return bean;
	}
}
