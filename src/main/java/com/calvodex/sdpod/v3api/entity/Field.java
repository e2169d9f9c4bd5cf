/*
 * Holds one field's definition, read once from its JSON and never changed afterwards. Handlers use
 * the table, column and key column to build joins and rows, use refEntity to turn stored ids into
 * references, and skip multiple fields when mapping rows.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: a column of the entity's table or of a table keyed by the same key column (or by its column
 * "key"), a reference
 * to another entity (its id is stored), or a multiple reference kept in a mapping table.
 */
public class Field {
	private final String name;
	private final String tableName;
	private final String columnName;
	private final String keyColumn;
	private final String refEntity;
	private final boolean mandatory;
	private final boolean multiple;

	/**
	 * Every attribute except the name is optional in def. A missing "table" falls back to
	 * defaultTable, a missing column, key or entity stays null, and a missing flag reads as false.
	 */
	public Field(String name, String defaultTable, JSONObject def) {
		this.name = name;
		this.tableName = def.optString("table", defaultTable);
		this.columnName = def.optString("column", null);
		this.keyColumn = def.optString("key", null);
		this.refEntity = def.optString("entity", null);
		this.mandatory = def.optBoolean("mandatory");
		this.multiple = def.optBoolean("multiple");
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * The column of the field's table that holds the entity's key: "key", else the entity's key column.
	 */
	public String getKeyColumn(String entityKey) {
		return keyColumn != null ? keyColumn : entityKey;
	}

	public String getRefEntity() {
		return refEntity;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isMultiple() {
		return multiple;
	}
}
