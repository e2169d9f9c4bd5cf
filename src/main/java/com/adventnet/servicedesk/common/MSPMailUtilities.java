/*
 * Adapts the base mail utilities to multi-account use by tying caches, outgoing server queries,
 * port details and trust store names to the account held in the MSP thread-local. getAccountId
 * reads that account and treats 0 as no account. Methods that take an account id put a map with
 * key "1" holding that id into the thread-local, call the base method, then restore the caller's
 * map. The base-class queries overridden here then add the account filter. An account gets its own
 * scope only when MSPDeskUtil reports account-based outgoing configuration; otherwise the global
 * scope is used.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPMailUtilities extends MailUtilities {

    private static Logger logger = Logger.getLogger(MSPMailUtilities.class.getName());

    private static MSPMailUtilities util = null;

    /**
     * Lazy holder: the JVM runs this static block once, on the first getInstance call, so the
     * singleton is built without explicit locking.
     */
    private static class ObjectHolder {

        public static MSPMailUtilities instance = null;

        static {
            try {
                // Under an MSP license the instance is the class registered for "MAIL_UTIL" and is
                // cast to this type. If that throws, the catch only logs, and instance can remain
                // null.
                if (ServiceDeskUtil.isMSPLicense()) {
					ServiceDeskUtil.getInstance();
                    instance = (MSPMailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null);
                }
                // Used when the license is not MSP or the registered lookup returned null.
                if (instance == null) {
                    instance = new MSPMailUtilities();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPMailUtilities:", e);
            }
        }
    }

    public static MSPMailUtilities getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * The cache key gets the current account as a suffix, so accounts never share cached entries.
     * For example, "mailCfg" under account 5 becomes "mailCfg_5"; with no account, or account 0,
     * the name stays "mailCfg" and the global entry is used.
     */
    @Override
    public Object getFromCache(String cacheName, List<String> tableNames) {
        return super.getFromCache(getAccBasedCacheName(cacheName), tableNames);
    }

    @Override
    public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
        super.addToCache(getAccBasedCacheName(cacheName), toBeCached, tableNames);
    }

    private String getAccBasedCacheName(String cacheName) {
        Long accountId = getAccountId();
        try {
            if (accountId != null) {
                cacheName = cacheName + "_" + accountId;
            }
        } catch (Exception ex) {
            //Do nothing
        }
        return cacheName;
    }

    /**
     * Returns null both when no account is set and when it is 0, so callers need only one null
     * test for global scope. A failed thread-local read is logged and also gives null.
     */
    private Long getAccountId() {
        Long accountId = null;
        try {
            accountId = MSPThreadLocal.getAccountId();
            if (accountId != null && accountId.equals(0L)) {
                accountId = null;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return accountId;
    }

    /**
     * Left-joins the alias rows to their account mapping on SERVERID and keeps only rows whose
     * mapping ACCOUNTID equals the thread's account. With no account, the value compared is null.
     */
    @Override
    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = super.getOutgoingJavaMailServerQuery();
        sq.addJoin(new Join("OutgoingMailAliases", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));
        Criteria cri = new Criteria(new Column("OutgoingMailAccountMapping", "ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);
		// ANDs with any criteria the base query already set, so base filters such as the enabled
		// flag are not replaced.
		Criteria oldCriteria = sq.getCriteria();
		if(oldCriteria != null){
			cri = oldCriteria.and(cri);
       	}
     	sq.setCriteria(cri);
		return sq;
    }

    @Override
    protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {

        // Same account restriction as the JavaMail query, joining OutgoingEWSServer.ID to the
        // mapping's EWS_SERVER_ID.
        SelectQuery sql = super.getOutgoingEWSMailServerQuery();

        sql.addJoin(new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[]{"ID"}, new String[]{"EWS_SERVER_ID"}, Join.LEFT_JOIN));

        sql.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));

        Criteria cri = new Criteria(new Column("OutgoingEWSAccountMapping", "ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);

        Criteria oldCriteria = sql.getCriteria();
		if(oldCriteria != null){
            cri = cri.and(oldCriteria);
        }
        
        sql.setCriteria(cri);
        return sql;
    }

	@Override
    protected SelectQuery getOutgoingGraphMailServerQuery () throws Exception {
		// Same account restriction for Graph servers, joining GraphMailServer.ID to
		// GRAPH_MAIL_SERVER_ID.
		SelectQuery sql = super.getOutgoingGraphMailServerQuery();

		sql.addJoin(new Join("GraphMailServer", "GraphMailServerAccountMapping", new String[]{"ID"}, new String[]{"GRAPH_MAIL_SERVER_ID"}, Join.LEFT_JOIN));

		sql.addSelectColumn(Column.getColumn("GraphMailServerAccountMapping", "*"));

		Criteria cri = new Criteria(new Column("GraphMailServerAccountMapping", "ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);

		Criteria oldCriteria = sql.getCriteria();
		if (oldCriteria != null) {
			cri = cri.and(oldCriteria);
		}

		sql.setCriteria(cri);
		return sql;
	}

    /**
     * An account that has no outgoing setup of its own falls back to the global server selection,
     * not an empty one.
     */
    public String getAccBasedSelectedOutgoingServer(Long accId) throws Exception{
        if (accId != null && MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accId)) {
            return getSelectedOutgoingServer(accId);
        } else {
            return getSelectedOutgoingServer(null);
        }
    }

    /**
     * Runs the base lookup with the thread-local key "1" set to the account, or "0" when accId is
     * null. "0" is the value getAccountId maps to no account. Exceptions are logged and give null,
     * so a failure looks the same as no server selected.
     */
    public String getSelectedOutgoingServer(Long accId) throws Exception {
        HashMap accMap = new HashMap();
        accMap.put("1", accId != null ? accId.toString() : "0");
        String mailServer = null;
        try {
            mailServer = MSPThreadLocalScope.run(accMap, () -> {
                return super.getSelectedOutgoingServer();
            });
            
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return mailServer;
    }

    /**
     * Same scoped-run pattern as getSelectedOutgoingServer, here returning the enabled JavaMail
     * server rows or null on failure.
     */
    public DataObject getEnabledOutgoingJavaMailServer(Long accId) throws Exception{
        HashMap accMap = new HashMap();
        accMap.put("1", accId != null ? accId.toString() : "0");
        DataObject dob = null;
        try {
            dob = MSPThreadLocalScope.run(accMap, () -> {
                return super.getEnabledOutgoingJavaMailServer();
            });
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return dob;
    }

    /**
     * Scoped-run variant for the enabled EWS server; failures give null.
     */
    public DataObject getEnabledOutgoingEWSMailServer(Long accId) throws Exception {
        HashMap accMap = new HashMap();
        accMap.put("1", accId != null ? accId.toString() : "0");
        DataObject dob = null;
        try {
            dob = MSPThreadLocalScope.run(accMap, () -> {
                return super.getEnabledOutgoingEWSMailServer();
            });
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return dob;
    }

	/**
	 * Scoped-run variant for the enabled Graph server; failures give null.
	 */
	public DataObject getEnabledOutgoingGraphMailServer(Long accId) throws Exception {
		HashMap accMap = new HashMap();
		accMap.put("1", accId != null ? accId.toString() : "0");
		DataObject dob = null;
		try {
			dob = MSPThreadLocalScope.run(accMap, () -> {
				return super.getEnabledOutgoingGraphMailServer();
			});
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
			logger.log(Level.FINE, "Stack Trace: ", ex);
		}
		return dob;
	}

    /**
     * Uses the account already on the current thread.
     */
    public boolean isOutgoingMailConfigured()throws Exception {
        return isOutgoingMailConfigured(getAccountId());
    }

    /**
     * False when no server type is selected; otherwise the result is the validity flag of that
     * server type in the resolved scope.
     */
    public boolean isOutgoingMailConfigured(Long accId) throws Exception {
        String selectedServer = getAccBasedSelectedOutgoingServer(accId);
        return selectedServer != null && isOutgoingServerValidConfig(selectedServer,accId);
    }

    @Override
    public boolean isOutgoingServerValidConfig(String outgoingServer) throws Exception {
        return isOutgoingServerValidConfig(outgoingServer,getAccountId());
    }

    /**
     * Saves the caller's thread-local map and restores it in finally, on both return and
     * exception. Global scope is stored here as a null value, not the "0" string used by the
     * scoped-run methods. Any exception makes the result false.
     */
    public boolean isOutgoingServerValidConfig(String outgoingServer, Long accId) throws Exception {
        HashMap mspThreadLocal = MSPThreadLocal.get();
        try {
            if (accId != null && !MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accId)) {
                accId = null;
            }
            HashMap accMap = new HashMap();
            accMap.put("1", accId!=null? accId.toString() :accId);
            MSPThreadLocal.set(accMap);
            return super.isOutgoingServerValidConfig(outgoingServer);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while reading IS_VALID_CONFIGURATION: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
            return false;
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
    }

    /**
     * Uses the account already on the current thread.
     */
    public void updateOutgoingValidConfigStatus(boolean isValid) throws Exception {
        updateOutgoingValidConfigStatus(isValid, getAccountId());
    }

    /**
     * Update the IS_VALID_CONFIGURATION column for the enabled outgoing server
     * belonging to the specified account.  Looks up the active server type in
     * the MSP context (falling back to global scope when account is not configured
     * for its own mail server).
     *
     * @param isValid whether the configuration is valid
     * @param accId   the account ID (null to operate in global scope)
     * @throws Exception if persistence fails
     */
    public void updateOutgoingValidConfigStatus(boolean isValid, Long accId) throws Exception {
        // There is no catch here, so persistence exceptions propagate, but only after finally has
        // restored the caller's thread-local map.
        HashMap mspThreadLocal = MSPThreadLocal.get();
        try {
            // Resolve scope the same way getAccBasedSelectedOutgoingServer does
            Long effectiveAccId = accId;
            if (effectiveAccId != null && !MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(effectiveAccId)) {
                effectiveAccId = null;
            }
            HashMap accMap = new HashMap();
            accMap.put("1", effectiveAccId != null ? effectiveAccId.toString() : effectiveAccId);
            MSPThreadLocal.set(accMap);

            // Reads the substituted thread-local, so both the selection and the enabled-server
            // lookups below run in the effective scope.
            String selectedServer = super.getSelectedOutgoingServer();
            if (selectedServer == null) {
                logger.log(Level.WARNING, "No outgoing server enabled for account {0}, skipping IS_VALID_CONFIGURATION update", effectiveAccId);
                return;
            }

            DataObject enabledServerDO;
            String tableName, idColumn;
            // Maps the server type to its table and key column. For example, "ews" updates
            // OutgoingEWSServer by ID, and "javamail" updates OutgoingMailServer by SERVERID.
            if ("javamail".equals(selectedServer)) {
                enabledServerDO = super.getEnabledOutgoingJavaMailServer();
                tableName = "OutgoingMailServer";
                idColumn = "SERVERID";
            } else if ("ews".equals(selectedServer)) {
                enabledServerDO = super.getEnabledOutgoingEWSMailServer();
                tableName = "OutgoingEWSServer";
                idColumn = "ID";
            } else if ("graph".equals(selectedServer)) {
                enabledServerDO = super.getEnabledOutgoingGraphMailServer();
                tableName = "GraphMailServer";
                idColumn = "ID";
            } else {
                logger.log(Level.WARNING, "Unknown outgoing server type: {0}", selectedServer);
                return;
            }

            // Each missing-data case returns without writing anything; only these two cases are
            // logged.
            if (enabledServerDO == null || !enabledServerDO.containsTable(tableName)) {
                logger.log(Level.WARNING, "No enabled row found in {0} for account {1}", new Object[]{tableName, effectiveAccId});
                return;
            }

            Row row = enabledServerDO.getFirstRow(tableName);
            if (row == null) {
                return;
            }
            // The key is cast to Long, so a key of another type throws ClassCastException.
            Long serverId = (Long) row.get(idColumn);
            if (serverId == null) {
                return;
            }

            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setUpdateColumn("IS_VALID_CONFIGURATION", isValid);
            Criteria crit = new Criteria(Column.getColumn(tableName, idColumn), serverId, QueryConstants.EQUAL);
            // isESMOperation decides both the extra null or not-null criteria on the table and,
            // below, which persistence path runs the update.
            Criteria esmCrit = isESMOperation() ? applyNullCriteria(tableName) : applyNotNullCriteria(tableName);
            updateQuery.setCriteria(crit.and(esmCrit));

            if (isESMOperation()) {
                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(updateQuery);
            } else {
                ResourcesUtil.getInstance().update(updateQuery);
            }
            logger.log(Level.INFO, "Updated IS_VALID_CONFIGURATION to {0} for serverId={1} in {2} (account={3})",
                    new Object[]{isValid, serverId, tableName, effectiveAccId});
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
    }

    /**
     * Account-aware variant for testing the outgoing mail server connection.
     * Temporarily sets the MSP thread-local account context so that
     * checkOutgoingConnectivity() retrieves the enabled outgoing server from the
     * correct scope (account-specific or global).
     */
    public JSONObject checkOutgoingConnectivity(HttpServletRequest request, Long accId) {
        // Scoped like the methods above. A failure is returned as a JSON alert with type "failure"
        // and the exception message, or a fixed text when the message is null, instead of being
        // thrown.
        HashMap mspThreadLocal = MSPThreadLocal.get();
        try {
            Long effectiveAccId = accId;
            if (effectiveAccId != null && !MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(effectiveAccId)) {
                effectiveAccId = null;
            }
            HashMap accMap = new HashMap();
            accMap.put("1", effectiveAccId != null ? effectiveAccId.toString() : effectiveAccId);
            MSPThreadLocal.set(accMap);
            return super.checkOutgoingConnectivity(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in MSP checkOutgoingConnectivity for account " + accId, ex);
            JSONObject alertJson = new JSONObject();
            alertJson.put("type", "failure");
            alertJson.put("message", ex.getMessage() != null ? ex.getMessage() : "Outgoing mail server is not reachable. Please check the configuration.");
            return alertJson;
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
    }

    /**
     * Only SMTP and SMTPS port rows for mail options other than EWS and Graph are filtered by
     * account. For example, ("smtp", "javamail") adds ACCOUNTID = current account, while ("smtp",
     * "ews") keeps the base criteria.
     */
    @Override
    protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
        Criteria baseCri = super.getCriteiraForPortDetails(protocol, authType, mailOption);
        if(!"ews".equals(mailOption) && !"graph".equals(mailOption) && ("smtps".equals(protocol) || "smtp".equals(protocol))) {
            return baseCri.and(new Criteria(new Column("MailPortDetails", "ACCOUNTID"), getAccountId(), QueryConstants.EQUAL));
        } else {
            return baseCri;
        }
    }

    @Override
    public JSONObject getMailPortDetailsJson(Long accId) {
        // The accId argument is not used. Defaults come from the null scope and overrides from the
        // thread's account.
        JSONObject defaultObj = super.getMailPortDetailsJson(null);
        JSONObject accountBasedObj = super.getMailPortDetailsJson(getAccountId());
        // Rebuilding the defaults from their string form lets the loop change finalObj without
        // touching defaultObj.
        JSONObject finalObj = new JSONObject(defaultObj.toString());
        String[] authTypeToCheck = {"basic", "oauth"};
        // For "basic" and "oauth", the account's "smtp" and "smtps" entries replace the defaults
        // one by one. For example, an account with only oauth.smtp gets that entry, and keeps the
        // default oauth.smtps and all basic entries. getJSONObject on finalObj throws if the
        // defaults lack an auth type the account has.
        for(int i = 0; i < authTypeToCheck.length; i++) {
            if(accountBasedObj.has(authTypeToCheck[i])) {
                JSONObject authTypeObjForAcc = accountBasedObj.getJSONObject(authTypeToCheck[i]);
                JSONObject authTypeObjForDefault = finalObj.getJSONObject(authTypeToCheck[i]);
                if(authTypeObjForAcc.has("smtp")) {
                    authTypeObjForDefault.put("smtp", authTypeObjForAcc.getJSONObject("smtp"));
                }
                if(authTypeObjForAcc.has("smtps")) {
                    authTypeObjForDefault.put("smtps", authTypeObjForAcc.getJSONObject("smtps"));
                }
            }
        }
        return finalObj;
    }

    @Override
    public JSONObject getOutgoingEmailAddress() throws Exception {
        Long accountId = getAccountId();
        // An account without its own outgoing setup reads the global address by running the base
        // call with key "1" set to "0". Otherwise the current thread context is used unchanged.
        if(!MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accountId)) {
            accountId = null;
        }
        JSONObject obj = null;
        if(accountId == null) {
            HashMap accMap = new HashMap();
            accMap.put("1", "0");
            try  {
                obj = MSPThreadLocalScope.run(accMap, () -> {
                    return super.getOutgoingEmailAddress();
                });
            } catch(Exception ex) {
                logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
                logger.log(Level.FINE, "Stack Trace: ", ex);
            }
        } else {
            obj = super.getOutgoingEmailAddress();
        }
        
        return obj;
    }

    @Override
    public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception {
        // Only a nonzero account with SMTP or SMTPS takes the account path; every other case is
        // handled by the base class.
        Long accountId = getAccountId();
        if(accountId == null || accountId.equals(0L) || !("smtps".equals(protocol) || "smtp".equals(protocol))) {
            return super.applyPortDetails(protocol, port, tlsEnabled, authType);
        }
        DataObject dob = getMailPortDetails();
        Criteria cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
        // Looks in the port details for a row matching this account, protocol and auth type id.
        Iterator iter = dob.getRows("MailPortDetails", cri);
        // With no match, a new account-owned row is added and its PORTID is read from the
        // DataObject after the add. When a row exists, the base method handles the call.
        if(!iter.hasNext()) {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("MailPortDetails");
            row.set("PORT", port);
            row.set("EMAILTYPE", protocol);
            row.set("AUTHTYPEID", MailAuthType.getId(authType));
            row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
            row.set("ACCOUNTID", accountId);
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            return (Long) dataObject.getFirstValue("MailPortDetails", "PORTID");
        }
        return super.applyPortDetails(protocol, port, tlsEnabled, authType);
	}

    /**
     * forEWS selects OutgoingEWSServer keyed by ID; otherwise OutgoingMailAliases keyed by
     * SERVERID. Both branches write SENDERNAME.
     */
    public void updateSenderNameInOutgoingMailServer(Long serverId, String senderName, boolean forEWS)throws Exception{
        String tableName = forEWS ? "OutgoingEWSServer" : "OutgoingMailAliases";
        String criteriaColumn =  forEWS ? "ID" : "SERVERID";
        String columnToBeUpdated = forEWS ? "SENDERNAME" : "SENDERNAME";
        UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
        uql.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), serverId, QueryConstants.EQUAL));
        uql.setUpdateColumn(columnToBeUpdated, senderName);
		ResourcesUtil.getInstance().update(uql);
    }

	/**
	 * Gives each account its own trust store module. For example, base name "X" under account 7
	 * becomes "X_ACC_7"; with no account the base name is returned as is.
	 */
	@Override
	public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
		Long accId = getAccountId();
        String moduleName = super.getCustomTrustStoreModuleName(mailConfig, mailType, auth);
		if(accId != null) {
			moduleName = moduleName + "_ACC_" + accId;
		}
		return moduleName;
	}
    
    /**
     * The MSP sample is checked before the SCP sample. Under any other license, the given content
     * is returned unchanged.
     */
    protected String getModifiedSampleContent(String sampleContent)
    {
        if (ServiceDeskUtil.isMSPLicense()) {
            sampleContent = "##ACCOUNT=Sample Account##\n##SITE=Sample Site##\n##OPERATION=AddRequest##\n##CATEGORY=Printer##\n##SUBCATEGORY=Tray1##\n##ITEM=Paper Jam##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=Affects Group##\n##GROUP=Printer##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Printer1##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Printer Problem##";
        }
        else if (ServiceDeskUtil.isSCPLicense()) {
            sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=General##\n##SUBCATEGORY=License##\n##ITEM=Issues##\n##LEVEL=Tier 4##\n##MODE=Web Form##\n##PRIORITY=High##\n##GROUP=Defective Item Group##\n##SUPPORTREP=administrator##\n##PRODUCT=Deskjet P100##\n##REQUESTTEMPLATE=Printer Problem##";
        }
        return sampleContent;
    }

    @Override
    public Boolean getTLS(String protocol, MailAuthType authType, String mailOption) throws Exception {
        Boolean tls = super.getTLS(protocol, authType, mailOption);
        // When the account-scoped lookup finds no TLS value for SMTP or SMTPS (not EWS or Graph),
        // the default row is tried instead.
        if(tls == null && getAccountId() != null && !"ews".equals(mailOption) && !"graph".equals(mailOption) && ("smtp".equals(protocol) || "smtps".equals(protocol))) {
            // Uses the base class's criteria, not this class's override, so the only ACCOUNTID
            // condition is the null one added here.
            Criteria defaultCri = super.getCriteiraForPortDetails(protocol, authType, mailOption).and(new Criteria(new Column("MailPortDetails", "ACCOUNTID"), null, QueryConstants.EQUAL));
            DataObject fallbackDO = getMailPortDetails().getDataObject("MailPortDetails", defaultCri);
            // If no default row matches, tls stays null.
            if(!fallbackDO.isEmpty()) {
                tls = (Boolean) fallbackDO.getFirstValue("MailPortDetails", "TLSENABLED");
            }
        }
        return tls;
    }
}
