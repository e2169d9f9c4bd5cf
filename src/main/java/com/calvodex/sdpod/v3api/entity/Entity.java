/*
 * Loads every v3 API entity definition once from a classpath resource, keyed by entity name, and
 * serves lookups by name or URL plural. Each Entity wraps its JSON definition and builds its Field
 * map at construction. It creates handler, validator and bean objects reflectively from class
 * names in the definition, falling back to the default classes. The handler is created once per
 * entity and reused; validators and beans are new on every call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An entity of the v3 API, as defined in the resource file v3-entities.json: its plural (the URL name), table,
 * key column, parent entity and parent column (for sub-entities), handler, validator and bean classes, and fields.
 */
public class Entity {
	/**
	 * Null until the first lookup and assigned only after the whole file is parsed, so a failed
	 * load leaves it null and the next lookup tries again.
	 */
	private static Map<String, Entity> entities;

	private final String name;
	private final JSONObject def;
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
	private DefaultEntityHandler handler;

	private Entity(String name, JSONObject def) {
		this.name = name;
		this.def = def;
		JSONObject fieldDefs = def.optJSONObject("fields");
		if (fieldDefs != null) {
			for (String fieldName : fieldDefs.keySet()) {
				// Every field gets the entity's table; a definition without "table" throws here.
				fields.put(fieldName, new Field(fieldName, def.getString("table"), fieldDefs.getJSONObject(fieldName)));
			}
		}
	}

	private static synchronized Map<String, Entity> getEntities() {
		if (entities == null) {
			// A missing resource makes in null; the NullPointerException from reading it is caught
			// like any read or parse error and rethrown as IllegalStateException.
			try (InputStream in = Entity.class.getResourceAsStream("/v3-entities.json")) {
				JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				Map<String, Entity> map = new HashMap<String, Entity>();
				for (String name : all.keySet()) {
					map.put(name, new Entity(name, all.getJSONObject(name)));
				}
				entities = map;
			} catch (Exception e) {
				throw new IllegalStateException("v3-entities.json can't be read", e);
			}
		}
		return entities;
	}

	public static Entity getByName(String name) {
		return getEntities().get(name);
	}

	public static Entity getByPlural(String plural) {
		// Linear scan of all entities. If two share a plural, HashMap order decides which one is
		// returned; an unknown plural gives null.
		for (Entity entity : getEntities().values()) {
			if (entity.getPlural().equals(plural)) {
				return entity;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getPlural() {
		return def.getString("plural");
	}

	public String getTableName() {
		return def.getString("table");
	}

	public String getKeyColumn() {
		return def.getString("key");
	}

	public Entity getParent() {
		// Resolved through the cache on every call, so it returns the cached instance, which
		// URIParseResult relies on when comparing with ==.
		return def.has("parent") ? getByName(def.getString("parent")) : null;
	}

	public String getParentColumn() {
		return def.optString("parent_column", null);
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public Field getIdentifierField() {
		// A fresh Field named "id" on each call, mapped to the key column of the entity's table.
		return new Field("id", getTableName(), new JSONObject().put("column", getKeyColumn()));
	}

	public boolean isDynamicEntity() {
		return def.optBoolean("dynamic");
	}

	public synchronized DefaultEntityHandler getHandler() throws Exception {
		if (handler == null) {
			// The configured class must extend DefaultEntityHandler and have a public constructor
			// that takes an Entity; synchronized so that only one handler is created per entity.
			handler = (DefaultEntityHandler) Class.forName(def.optString("handler", DefaultEntityHandler.class.getName())).getConstructor(Entity.class).newInstance(this);
		}
		return handler;
	}

	public DefaultEntityValidator getValidator() throws Exception {
		// Unlike the handler, a new validator is created on every call from a public constructor
		// that takes an Entity.
		return (DefaultEntityValidator) Class.forName(def.optString("validator", DefaultEntityValidator.class.getName())).getConstructor(Entity.class).newInstance(this);
	}

	public EntityBeanObject newBean() throws Exception {
		// The bean class needs a public no-argument constructor; without a "bean" entry a plain
		// EntityBeanObject is returned.
		return (EntityBeanObject) Class.forName(def.optString("bean", EntityBeanObject.class.getName())).getConstructor().newInstance();
	}

	/**
	 * The entity's whole definition, for the settings of its handler and validator.
	 */
	public JSONObject getDefinition() {
		return def;
	}
}
