// Stands in for the maker's client framework (com.adventnet.client): the base controller of a list view.
// A view's controller class (list-views.json) extends it; the list-view servlet asks it for the query.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultViewController
{
	/**
	 * The query of the view's definition: its "table", its "joins" ([base table, referenced table, base
	 * column, referenced column, join type]), the "Table.COLUMN:Alias" entries of "columns" and "hidden" as
	 * select columns, and for each "filters" entry (request parameter: "Table.COLUMN") whose parameter is
	 * given, that column equal to the parameter; sorted by its "sort" column ("Table.COLUMN").
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		JSONObject definition = viewCtx.getDefinition();
		SelectQuery query = new SelectQueryImpl(Table.getTable(definition.getString("table")));
		JSONArray joins = definition.optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++) {
			JSONArray join = joins.getJSONArray(i);
			query.addJoin(new Join(join.getString(0), join.getString(1), new String[]{join.getString(2)}, new String[]{join.getString(3)}, join.getInt(4)));
		}
		for (String key : new String[]{"columns", "hidden"}) {
			JSONArray columns = definition.optJSONArray(key);
			for (int i = 0; columns != null && i < columns.length(); i++) {
				String[] parts = columns.getString(i).split("[.:]");
				if (parts.length == 3) {
					query.addSelectColumn(Column.getColumn(parts[0], parts[1], parts[2]));
				}
			}
		}
		JSONObject filters = definition.has("filters") ? definition.getJSONObject("filters") : new JSONObject();
		for (String param : filters.keySet()) {
			String value = viewCtx.getRequest().getParameter(param);
			if (value != null) {
				String[] column = filters.getString(param).split("\\.");
				Criteria criteria = new Criteria(Column.getColumn(column[0], column[1]), value, QueryConstants.EQUAL);
				query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
			}
		}
		if (definition.has("sort")) {
			String[] column = definition.getString("sort").split("\\.");
			query.addSortColumn(new SortColumn(Column.getColumn(column[0], column[1]), true));
		}
		return query;
	}
}
