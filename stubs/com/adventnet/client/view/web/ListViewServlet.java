// Stands in for the maker's client framework (com.adventnet.client): the servlet that shows a list view.
// /view/{name} renders the view of list-views.json as an HTML table: the query from the view's controller,
// each cell through the view's transformer.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewServlet extends HttpServlet
{
	private JSONObject views;

	@Override
	public void init() throws ServletException
	{
		try (InputStream in = ListViewServlet.class.getResourceAsStream("/list-views.json")) {
			views = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Fills the thread scope with the signed-in user and the account of the request (parameter
	 * persistentAccountId, else the session's, else "0" for all), then writes the view's table: a header of
	 * the shown columns, and a row per query row with each cell's rendered "VALUE", inside a link carrying
	 * "LINK_ATTR" when the transformer gives one. The state parameters live in the session, per view.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String name = request.getPathInfo() != null ? request.getPathInfo().substring(1) : "";
		JSONObject definition = views.optJSONObject(name);
		if (definition == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No list view " + name);
			return;
		}
		HashMap state = (HashMap) request.getSession().getAttribute("viewState." + name);
		if (state == null) {
			state = new HashMap();
			request.getSession().setAttribute("viewState." + name, state);
		}
		StringBuilder page = new StringBuilder("<html><body><table id=\"" + name + "\" border=\"1\"><tr>");
		try {
			AccountUtil.getInstance().setThreadLocalMapForRequest(request, getClass().getName());
			SecurityUtil.setCurrentRequest(request);
			ViewContext viewCtx = new ViewContext(name, definition, request, state);
			DefaultViewController controller = (DefaultViewController) Class.forName(definition.optString("controller", DefaultViewController.class.getName())).getDeclaredConstructor().newInstance();
			DefaultTransformer transformer = (DefaultTransformer) Class.forName(definition.optString("transformer", DefaultTransformer.class.getName())).getDeclaredConstructor().newInstance();
			SelectQuery query = controller.fetchAndCacheSelectQuery(viewCtx);
			JSONArray columns = definition.getJSONArray("columns");
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < columns.length(); i++) {
				String column = columns.getString(i).substring(columns.getString(i).indexOf(':') + 1);
				if (transformer.isColumnRendered(new TransformerContext(viewCtx, column, i + 1, new HashMap()))) {
					shown.add(column);
					page.append("<th>").append(column).append("</th>");
				}
			}
			page.append("</tr>");
			for (HashMap row : fetchRows(query)) {
				page.append("<tr>");
				for (String column : shown) {
					TransformerContext cell = new TransformerContext(viewCtx, column, shown.indexOf(column) + 1, row);
					transformer.renderCell(cell);
					Object value = cell.getRenderedAttributes().get("VALUE");
					Object linkAttr = cell.getRenderedAttributes().get("LINK_ATTR");
					page.append("<td>").append(linkAttr != null ? "<a href=\"javascript:void(0);\" " + linkAttr + ">" + value + "</a>" : value).append("</td>");
				}
				page.append("</tr>");
			}
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			SecurityUtil.setCurrentRequest(null);
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(page.append("</table></body></html>").toString());
	}

	/**
	 * The query's rows, each a map of the select columns' aliases to their values.
	 */
	private List<HashMap> fetchRows(SelectQuery query) throws SQLException
	{
		List<HashMap> rows = new ArrayList<HashMap>();
		List<Column> columns = RelationalAPI.getInstance().getSelectColumns(query);
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.getInstance().prepare(con, query); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				HashMap row = new HashMap();
				for (int i = 0; i < columns.size(); i++) {
					row.put(columns.get(i).getColumnAlias(), rs.getObject(i + 1));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
