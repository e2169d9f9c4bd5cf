package com.calvodex.sdpod.v3api.utils.account;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * The executors of the account convenience operations.
 */
public class AccountConvenienceOpUtil {
	private static AccountConvenienceOpUtil instance = null;

	public static synchronized AccountConvenienceOpUtil getInstance() {
		if (instance == null) {
			instance = new AccountConvenienceOpUtil();
		}
		return instance;
	}

	/**
	 * Every account, [{id, name}] under the key.
	 */
	public APIResult getAllAccounts(APIRequest apiRequest, String responseKey) throws Exception {
		return AccountAPIUtil.getInstance().getAccounts(null, responseKey);
	}
}
