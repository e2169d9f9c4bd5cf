// Stands in for the maker's client framework (com.adventnet.client): the base cell transformer of a list
// view. A view's transformer class (list-views.json) extends it; the list-view servlet asks it whether a
// column is shown and lets it render each cell into the rendered attributes.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer
{
	/**
	 * Puts the cell's property value, as text, into the rendered attribute "VALUE" ("" for none).
	 */
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String property = tableContext.getPropertyName();
		Object value = property != null ? tableContext.getAssociatedPropertyValue(property) : null;
		tableContext.getRenderedAttributes().put("VALUE", value != null ? value.toString() : "");
	}

	/**
	 * Whether the column is shown; every column is.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		return true;
	}

	/**
	 * What the list-view servlet calls to learn whether the column is shown.
	 */
	public boolean isColumnRendered(TransformerContext tableContext) throws Exception
	{
		return checkIfColumnRendererable(tableContext);
	}
}
