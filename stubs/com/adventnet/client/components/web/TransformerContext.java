// Stands in for the maker's client framework (com.adventnet.client): the context of one cell of a list view
// while its transformer renders it: the column's property name and configuration, the row's values by
// property name, and the rendered attributes ("VALUE", "LINK_ATTR") that the list-view servlet writes out.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext
{
	private final ViewContext viewContext;

	private final String propertyName;

	private final Map row;

	private final HashMap renderedAttributes = new HashMap();

	private final DataObject columnConfiguration = new DataObject();

	/**
	 * The cell of a column (its property name and 1-based position in the view) in a row of values by
	 * property name.
	 */
	public TransformerContext(ViewContext viewContext, String propertyName, int columnIndex, Map row)
	{
		this.viewContext = viewContext;
		this.propertyName = propertyName;
		this.row = row;
		Row config = Row.loaded("ACColumnConfiguration");
		config.putLoaded("VIEWNAME", viewContext.getViewName());
		config.putLoaded("COLUMNINDEX", columnIndex);
		config.putLoaded("COLUMNALIAS", propertyName);
		columnConfiguration.addLoadedRow(config);
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * The row's value of a property (a column alias of the view's query).
	 */
	public Object getAssociatedPropertyValue(String property)
	{
		return row.get(property);
	}

	public HashMap getRenderedAttributes()
	{
		return renderedAttributes;
	}

	/**
	 * The column's configuration: an ACColumnConfiguration row (VIEWNAME, COLUMNINDEX, COLUMNALIAS).
	 */
	public DataObject getColumnConfiguration()
	{
		return columnConfiguration;
	}

	public Row getColumnConfigRow()
	{
		return columnConfiguration.getFirstRow("ACColumnConfiguration");
	}

	public ViewContext getViewContext()
	{
		return viewContext;
	}

	public HttpServletRequest getRequest()
	{
		return viewContext.getRequest();
	}
}
