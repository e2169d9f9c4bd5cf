/*
 * Lets the parent transformer render each cell, then replaces the rendered VALUE attribute with
 * its HTML-encoded form.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * The help-desk's base transformer of list views: cell values are shown as plain text, HTML-encoded.
 */
public class SDDefaultTransformer extends DefaultTransformer
{
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		// The cast requires VALUE to be a String after super.renderCell.
		String value = (String) tableContext.getRenderedAttributes().get("VALUE");
		tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(value));
	}
}
