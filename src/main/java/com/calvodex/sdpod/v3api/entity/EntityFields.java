/*
 * Finds an entity's fields, either by name from its field map or as the first multiple field of a
 * parent whose referred entity name equals the child's name, with null when no such field exists.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Look-ups of the fields of an entity.
 */
public class EntityFields {
	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFields().get(name);
	}

	public static Field getCollectionFieldFromParentEntity(Entity parent, Entity child) {
		for (Field field : parent.getFields().values()) {
			if (field.isMultiple() && child.getName().equals(field.getRefEntity())) {
				return field;
			}
		}
		return null;
	}
}
