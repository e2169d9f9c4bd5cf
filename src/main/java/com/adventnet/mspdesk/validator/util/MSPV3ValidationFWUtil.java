/*
 * Holds a shared, lazily created helper whose one method reads a named field of an entity bean and
 * returns it as text through EntityBeanUtil.
 */
package com.adventnet.mspdesk.validator.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

/**
 * Helpers of the MSP validators.
 */
public class MSPV3ValidationFWUtil {
	private static MSPV3ValidationFWUtil instance = null;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized MSPV3ValidationFWUtil getInstance() {
		if (instance == null) {
			instance = new MSPV3ValidationFWUtil();
		}
		return instance;
	}

	/**
	 * The field's value as text (a reference's id); null when the bean has none.
	 */
	public String getFieldValueIfExists(EntityBeanObject bean, String fieldName) {
		return EntityBeanUtil.getValueAsText(bean.opt(fieldName));
	}
}
