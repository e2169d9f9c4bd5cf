/*
 * Lists each DC association operation with the URL name and the operation type that together
 * select it.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The convenience operations of DC associations (customers of the endpoint-management server mapped to
 * accounts): URL name and HTTP operation.
 */
public enum DCCustomerConvenienceOperations {
	GET_ALL_COUNT("_get_all_count", EntityOperation.GET),
	GET_UNMAPPED_ACCOUNTS("_get_unmapped_accounts", EntityOperation.GET),
	GET_MAPPED_ACCOUNTS("_get_mapped_accounts", EntityOperation.GET),
	GET_TOTAL_ACCOUNTS("_get_total_accounts", EntityOperation.GET),
	GET_TOTAL_CUSTOMERS("_get_total_customers", EntityOperation.GET),
	ADD_ACCOUNT_MAPPING("_add_account_mapping", EntityOperation.ADD);

	private final String urlString;
	private final EntityOperation operation;

	DCCustomerConvenienceOperations(String urlString, EntityOperation operation) {
		this.urlString = urlString;
		this.operation = operation;
	}

	/**
	 * The operation of that name and HTTP operation, or null.
	 */
	public static DCCustomerConvenienceOperations getOperation(String name, EntityOperation operation) {
		// Both must match: ("_add_account_mapping", ADD) gives ADD_ACCOUNT_MAPPING, while the same
		// name with GET, or any unknown name, gives null.
		for (DCCustomerConvenienceOperations op : values()) {
			if (op.urlString.equals(name) && op.operation == operation) {
				return op;
			}
		}
		return null;
	}
}
