/*
 * Reads one invoice or one payment row of a purchase order into a plain column-name map. Callers
 * use the lazily created shared instance, and both public look-ups go through getDetails with
 * their own table and key column.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

/**
 * Look-ups of purchase orders: the invoices and payments recorded against a purchase order.
 */
public class POUtil
{
	private static POUtil instance = null;

	/**
	 * The method is synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized POUtil getInstance()
	{
		if (instance == null) {
			instance = new POUtil();
		}
		return instance;
	}

	/**
	 * The columns of the invoice (POInvoiceDetails, "POID" its purchase order); empty when there is none.
	 */
	public HashMap getInvoiceDetails(String invoiceDetailsId) throws Exception
	{
		return getDetails("POInvoiceDetails", "INVOICEDETAILSID", invoiceDetailsId);
	}

	/**
	 * The columns of the payment (POPaymentDetails, "POID" its purchase order); empty when there is none.
	 */
	public HashMap getPOPaymentDetails(String paymentDetailsId) throws Exception
	{
		return getDetails("POPaymentDetails", "PAYMENTDETAILSID", paymentDetailsId);
	}

	/**
	 * Queries the rows whose keyColumn equals id and copies every column of the first row into the
	 * map, keyed by column name. With no match the map stays empty, so a caller's get("POID")
	 * returns null.
	 */
	private HashMap getDetails(String table, String keyColumn, String id) throws Exception
	{
		HashMap details = new HashMap();
		DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), id, QueryConstants.EQUAL));
		if (!dobj.isEmpty()) {
			Row row = dobj.getFirstRow(table);
			for (String column : row.getColumns()) {
				details.put(column, row.get(column));
			}
		}
		return details;
	}
}
