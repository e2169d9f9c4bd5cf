/*
 * Maps the name of an account convenience action in an API request to an enum constant that checks
 * the request and then runs the action. Each constant carries its URL name, the EntityOperation it
 * answers to, an optional role check and an optional check on license, setup or client type. All
 * constants hand the actual work to the AccountConvenienceOpUtil singleton. Callers are expected
 * to go through getOperation first, which applies the checks in a fixed order, and only then call
 * execute on the constant it returns.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants that leave out isUserAuthorizedForOperation or isConvenienceOperationAllowed take the
 * defaults below, which return true, so they are open to any user or under any license.
 */
public enum AccountConvenienceOperations {

	/**
	 * With shouldHaveAll false, SDAdmin and EnableMaps are passed to the role check as
	 * alternatives rather than a joint requirement.
	 */
	GET_TECHNICIANS("get_technicians") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (Long userId) throws Exception {
			return hasRole(userId, new String[] {"SDAdmin", "EnableMaps"}, false);
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllTechniciansForAccount(apiRequest);
		}
	},
	/**
	 * No role or license override here, so only the operation-type check in getOperation applies.
	 */
	GET_ACCOUNT_CONTRACTS("accountcontracts") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllContractsForAccount(apiRequest);
		}
	},
	/**
	 * The gate is the negation of SOLD_PRODUCTS' gate, so under any one license at most one of the
	 * two can be used.
	 */
	GET_SITES("get_sites") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (Long userId) throws Exception {
			return hasRole(userId, new String[] {"SDAdmin", "EnableMaps"}, false);
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return !ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllSitesForAccount(apiRequest);
		}
	},
	/**
	 * Calls the same method as GET_CONFFIELDS, so both URL names give the same result.
	 */
	INFO("info") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllConfFieldsForAccount(apiRequest);
		}
	},
	GET_CONFFIELDS("get_conffields") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllConfFieldsForAccount(apiRequest);
		}
	},
	SOLD_PRODUCTS("sold_products") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllSoldProductsForAccount(apiRequest);
		}
	},
	/**
	 * Needs the single ModifyAccounts role, which the two-argument hasRole wraps as a one-item
	 * all-roles check.
	 */
	MARK_AS_ACTIVE("mark_as_active") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "ModifyAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().markAccountAsActiveOperation(apiRequest);
		}
	},
	MARK_AS_INACTIVE("mark_as_inactive") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "ModifyAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().markAccountAsInActiveOperation(apiRequest);
		}
	},
	/**
	 * Needs both the SCP license and a completed MDH setup; if either returns false, getOperation
	 * throws before execute is reached.
	 */
	COPY_TO_PORTAL("copy_to_portal") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.ADD;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "CreateAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return null;
		}
	},
	/**
	 * Has no role check; the only limit beyond the operation type is that the request must come
	 * from the web client.
	 */
	GET_ALL_ACCOUNTS("get_all_accounts") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return apiRequest.isFromWebClient();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllAccounts(apiRequest);
		}
	},
	UPDATE_LOGIN_WEB_URL("update_login_web_url") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "SDAdmin");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return !ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().updateLoginWebURL(apiRequest);
		}
	},
	/**
	 * The leading underscore is part of the lookup key, so requests must send the name exactly as
	 * written.
	 */
	GET_DC_UNMAPPED_ACCOUNTS("_get_dc_unmapped_accounts") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "SDAdmin");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isMSPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllDCUnmappedAccounts(apiRequest);
		}
	},
	GET_DC_UNMAPPED_CUSTOMERS("_get_dc_unmapped_customers") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "SDAdmin");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isMSPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAllDCUnmappedCustomers(apiRequest);
		}
	},
	GET_ACCOUNT_CONFIG_FOR_UI("get_account_config_for_ui") { //Web only convenience operation to fetch accounts config for the UI.
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.GET;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "ViewAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return apiRequest.isFromWebClient() && !ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().getAccountConfigForUI(apiRequest);
		}
	},
	/**
	 * Here shouldHaveAll is true, so both ViewSolutions and ViewAccounts are passed as required
	 * roles.
	 */
	ASSIGN_SOLUTIONS_TO_ACCOUNT("_assign_solutions_to_account") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, new String[] {"ViewSolutions", "ViewAccounts"}, true);
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return apiRequest.isFromWebClient();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().assignSolutionsToAccount(apiRequest);
		}
	},
	/**
	 * Combines an either-of check on SDAdmin and HelpdeskConfig with a separate required
	 * ViewAccounts role; because of the && short-circuit, ViewAccounts is looked up only when the
	 * first check passes.
	 */
	ASSIGN_NOTIFICATIONS_TO_ACCOUNT("_assign_notifications_to_account") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, new String[] {"SDAdmin", "HelpdeskConfig"}, false) && hasRole(userId, "ViewAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isMSPLicense() && apiRequest.isFromWebClient();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().assignNotificationsToAccount(apiRequest);
		}
	},
	/**
	 * Although it is named archive, the operation type is UPDATE, so a request sent with any other
	 * EntityOperation is rejected in getSupportedOperation's check.
	 */
	ARCHIVE("_archive") {
		@Override
		protected EntityOperation getSupportedOperation() {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "DeleteAccounts");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isMSPLicense() && apiRequest.isFromWebClient();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().archiveAccounts(apiRequest);
		}
	},
	MERGE_ACCOUNTS("_merge") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "SDAdmin");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ! ServiceDeskUtil.isSCPLicense();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().mergeAccounts(apiRequest);
		}
	},
	/**
	 * Allowed only when the MSP license is on and AccountUtil also reports the feature as enabled;
	 * with && the feature check is skipped when the license check fails.
	 */
	CHANGE_MSP_ACCOUNT("_changemspaccount") {
		@Override
		protected EntityOperation getSupportedOperation () {
			return EntityOperation.UPDATE;
		}
		@Override
		protected boolean isUserAuthorizedForOperation (final Long userId) throws Exception {
			return hasRole(userId, "SDAdmin");
		}
		@Override
		protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
			return ServiceDeskUtil.isMSPLicense() && AccountUtil.getInstance().isChangeMSPAccountEnabled();
		}
		@Override
		public APIResult execute (final APIRequest apiRequest) throws Exception {
			return AccountConvenienceOpUtil.getInstance().changeMSPAccount(apiRequest);
		}
	};

	/**
	 * A lookup table keyed by urlString, built once when the class loads and read-only after that.
	 */
	private static final Map<String, AccountConvenienceOperations> ACCOUNT_OPERATIONS;
	static {
		Map<String, AccountConvenienceOperations> map = new HashMap<>();
		// If two constants ever shared a urlString, the later one would silently replace the
		// earlier one here, and the first could no longer be looked up.
		for (AccountConvenienceOperations op : AccountConvenienceOperations.values()) {
			map.put(op.urlString, op);
		}
		// Wrapping the map keeps the shared static table from being changed after class setup.
		ACCOUNT_OPERATIONS = Collections.unmodifiableMap(map);
	}

	/**
	 * The exact string matched against apiRequest.convenienceOperationName; it is case-sensitive
	 * because HashMap lookup uses String.equals.
	 */
	private final String urlString;

	private AccountConvenienceOperations(String urlString) {
		this.urlString = urlString;
	}

	/**
	 * The single EntityOperation a constant accepts; getOperation compares it by identity with the
	 * request's operation.
	 */
	protected abstract EntityOperation getSupportedOperation();

	/**
	 * Does the work for the request; it should run only after getOperation has returned this
	 * constant, since execute itself repeats none of the checks.
	 */
	public abstract APIResult execute(final APIRequest apiRequest) throws Exception;

	/**
	 * Default allows every caller, including a null userId; overrides that use hasRole instead
	 * return false for a null id.
	 */
	protected boolean isUserAuthorizedForOperation(final Long userId) throws Exception {
		return true;
	}

	/**
	 * Default allows the operation under any license and from any client.
	 */
	protected boolean isConvenienceOperationAllowed (final APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * Returns null when the name is not a convenience operation at all, and otherwise either
	 * throws or returns a constant that passed all three checks.
	 */
	public static AccountConvenienceOperations getOperation (final APIRequest apiRequest) throws Exception {
		// An unknown name or a null convenienceOperationName finds nothing in the map and leads to
		// the null return on the next line.
		final AccountConvenienceOperations op = ACCOUNT_OPERATIONS.get(apiRequest.convenienceOperationName);
		if (op == null) return null;
		// null means that the operation doesn't have a convenience operation urlString
		if (op.getSupportedOperation() != apiRequest.operation) {
			// Checked first, so a request with the wrong operation type fails with this code even
			// when the user also lacks the role.
			throw new SDPAPIException(4020);
		}
		else if (!op.isUserAuthorizedForOperation(apiRequest.userId)) {
			// Reached only when the operation type matches; a failed role check takes priority
			// over the license or client check below.
			throw new SDPAPIException(4002);
		}
		else if (!op.isConvenienceOperationAllowed(apiRequest)) {
			// Last gate: license, setup or web-client conditions that apply no matter who the user
			// is.
			throw new SDPAPIException(4007);
		}
		return op;
	}

	/**
	 * shouldHaveAll is passed unchanged to isUserContainsRole; callers use false for either-of
	 * role lists and true for required sets.
	 */
	private static boolean hasRole(final Long userId, final String[] roles, final boolean shouldHaveAll) throws Exception {
		// A missing user id falls through to the false return, so role-protected operations reject
		// anonymous requests.
		if (userId != null) {
			// A system user can perform all operations irrespective of its roles
			if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				// Compared with equals on the Long returned by getSystemUser, so matching depends
				// on value and not on boxed identity.
				return true;
			}
			// The role array is built fresh by each caller, so it is never shared between calls.
			return ServiceDeskUtil.getInstance().isUserContainsRole(roles, userId, shouldHaveAll);
		}
		return false;
	}

	private static boolean hasRole(final Long userId, final String role) throws Exception {
		// Wraps one role in a single-item array with shouldHaveAll true; with one role, requiring
		// all and requiring any ask the same thing.
		return hasRole(userId, new String[] {role}, true);
	}
}
