/*
 * Issues a random ticket for a plugin link. It stores a PluginTicket row that ties the ticket to
 * the session, the current user and the creation time, then appends the ticket to the URL.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sign-on of plugins: a plugin URL carries a ticket (PluginTicket row) of the session and the
 * signed-in user.
 */
public class SDPAuthenticationUtil {

	private static Logger logger = Logger.getLogger(SDPAuthenticationUtil.class.getName());

	public String appendTicketToPluginURL(String finalURL, String sessionID) {
		String ticket = UUID.randomUUID().toString();
		try {
			DataObject ticketDO = ResourcesUtil.getInstance().constructDataObject();
			Row ticketRow = new Row("PluginTicket");
			ticketRow.set("TICKET", ticket);
			ticketRow.set("SESSIONID", sessionID);
			ticketRow.set("USERID", ServiceDeskUtil.getInstance().getUserId());
			ticketRow.set("CREATEDTIME", System.currentTimeMillis());
			ticketDO.addRow(ticketRow);
			ResourcesUtil.getInstance().add(ticketDO);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot store the plugin ticket of session " + sessionID, e);
			// If the row cannot be stored, the URL is returned unchanged, without a ticket.
			return finalURL;
		}
		// The separator depends on whether a query string already exists: "/p" gives
		// "/p?ticket=…", and "/p?a=1" gives "/p?a=1&ticket=…".
		return finalURL + (finalURL.indexOf('?') == -1 ? "?" : "&") + "ticket=" + ticket;
	}
}
