/*
 * Routes account requests: when AccountConvenienceOperations recognises the request, that
 * operation runs and its result is returned; otherwise the default operations and CRUD apply.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOperations;

/**
 * The account entity: its convenience operations (/api/v3/accounts[/{id}]/{operation}) run through
 * AccountConvenienceOperations; everything else is the default handling.
 */
public class AccountHandler extends DefaultEntityHandler {
	public AccountHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		AccountConvenienceOperations operation = AccountConvenienceOperations.getOperation(apiRequest);
		// A null from getOperation is the only signal to fall back, so unknown operation names
		// still reach the default 4007.
		return operation != null ? operation.execute(apiRequest) : super.handleOperation(apiRequest);
	}
}
