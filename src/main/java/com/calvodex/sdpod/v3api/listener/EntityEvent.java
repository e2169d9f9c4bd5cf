/*
 * Passes one record change to listeners: the type is fixed at construction, while both beans sit
 * in public fields that receivers may read or replace.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A change of a record: its type, the new bean (null on delete) and the stored one before the change (null on add).
 */
public class EntityEvent {
	private final EventType type;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;

	public EntityEvent(EventType type, EntityBeanObject newBean, EntityBeanObject oldBean) {
		this.type = type;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
	}

	public EventType getType() {
		return type;
	}
}
