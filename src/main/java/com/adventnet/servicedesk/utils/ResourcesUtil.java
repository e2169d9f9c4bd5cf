/*
 * Lazily created singleton: getResourceBundle picks the message bundle by the request's locale,
 * and every data method simply delegates to the DataAccessUtil singleton, so both routes read and
 * write the same way.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

/**
 * The resources of a request (message bundle) and the data-access calls the actions use.
 */
public class ResourcesUtil
{
	private static ResourcesUtil instance = null;

	public static synchronized ResourcesUtil getInstance()
	{
		if (instance == null) {
			instance = new ResourcesUtil();
		}
		return instance;
	}

	/**
	 * The message bundle ApplicationResources in the request's locale.
	 */
	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		// ResourceBundle falls back from the request locale to broader locales, then the default
		// locale, then the base ApplicationResources; when none exists it throws
		// MissingResourceException.
		return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}

	public DataObject constructDataObject()
	{
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return DataAccessUtil.getInstance().update(query);
	}

	public int delete(Criteria criteria) throws DataAccessException
	{
		return DataAccessUtil.getInstance().delete(criteria);
	}
}
