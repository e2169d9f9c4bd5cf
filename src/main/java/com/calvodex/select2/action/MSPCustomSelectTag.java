/*
 * Serves JSONP site lists for a select widget, scoped by account and paged. execute reads the
 * search text, page and an optional account id from the request and asks getSitesForAccountsSearch
 * for a site-id-to-label map; constructJSONData then wraps that map in a callback call. With
 * account 0, the labelled sites of all the user's accounts are sorted by name through
 * sortByValueAsList, cached per user when there is no search text, and cut to a 100-entry page by
 * getSubMap. With a specific account, the filtered map is sorted by AccountUtil and returned
 * whole.
 */
package com.calvodex.select2.action;

import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPCustomSelectTag extends CustomSelectTag {
    private static Logger logger = Logger.getLogger(MSPCustomSelectTag.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm f, HttpServletRequest req, HttpServletResponse res) throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();

        try {
            Map userSites = null;
            String searchText = req.getParameter("searchText");
            // page is required: a missing or non-numeric value throws NumberFormatException, which
            // the outer catch turns into a 500 response.
            int page = Integer.parseInt(req.getParameter("page"));
            // Blank search text counts as no search, which lets the all-accounts path use the
            // cache.
            if (searchText != null && searchText.trim().equals("")) {
                searchText = null;
            }

            Long accountId = 0L;
            boolean appendAccount = false;

            try {
                // A missing or unparsable account id falls back to 0, the all-accounts mode.
                accountId = new Long(req.getParameter("persistentAccountId"));
            } catch (Exception e) {
                accountId = 0L;
            }

            // Account names are prefixed to site labels only in all-accounts mode (id 0).
            if (accountId != 0L && accountId != 0L) {
                appendAccount = false;
            } else {
                appendAccount = true;
            }

            userSites = this.getSitesForAccountsSearch(new Long[]{accountId}, ServiceDeskUtil.getInstance().getUserId(), appendAccount, searchText, page);
            out.print(this.constructJSONData(req, userSites));
        } catch (Exception e) {
            // Any failure here becomes a 500 carrying the exception message; the writer is still
            // closed below.
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            e.printStackTrace();
        }

        out.close();
        return null;
    }

    /**
     * Builds callback([obj, obj, ...]) by taking the list's toString form, dropping its outer
     * brackets, rewriting '=' as ':' and putting the result inside a new pair of brackets.
     */
    private String constructJSONData(HttpServletRequest req, Map userSites) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        List allsites = new ArrayList(userSites.size());

        JSONObject json = null;
        String id = "id";
        String text = "text";

        String searchText = req.getParameter("searchText");
        int page = Integer.parseInt(req.getParameter("page"));
        if (searchText == null || searchText.trim().equals("")) {
            Long accountId = 0L;

            try {
                accountId = new Long(req.getParameter("persistentAccountId"));
            } catch (Exception e) {
                accountId = 0L;
            }

            // The "All sites" entry (id -1) is added only without search text. In all-accounts
            // mode it is added only for page 1 or lower, so it heads the first page only: account
            // 0 with page 2 gives putAllSite false. For a specific account it is added on every
            // page. Sending noallsiteoption=no suppresses it in both cases.
            boolean putAllSite = accountId != 0L || page <= 1;
            boolean includeAllSite = !"no".equals(req.getParameter("noallsiteoption"));
            if (putAllSite && includeAllSite) {

                json = new JSONObject();
                json.put(id, "-1");
                json.put(text, bnd.getString("sdp.reports.globalview.allsites"));
                allsites.add(json);
            }
        }

        Long siteId = null;
        Iterator sIte = userSites.keySet().iterator();
        // Entries follow the map's iteration order; in all-accounts mode that is the name order
        // kept by getSubMap's LinkedHashMap.
        while (sIte.hasNext()) {
            siteId = (Long) sIte.next();
            json = new JSONObject();
            json.put(id, siteId);
            json.put(text, userSites.get(siteId).toString());
            allsites.add(json);
        }
        // only identifier characters are allowed in the JSONP callback name
        String callback = req.getParameter("callback");
        if (callback != null) {
            callback = callback.replaceAll("[^A-Za-z0-9_$.]", "");
        }
        // With no callback parameter, callback stays null and the concatenation writes the text
        // null as the function name.
        return callback + "([" + allsites.toString().substring(1, allsites.toString().length() - 1).replaceAll("=", ":") + "])";
    }

    /**
     * An empty account array returns an empty map. Only accountIds[0] decides between all-accounts
     * mode (0) and a specific-accounts list.
     */
    public Map getSitesForAccountsSearch(Long[] accountIds, Long userId, boolean appendAccountName, String searchText, int page) throws Exception {
        // Passed unchanged as the config argument of getAccountSiteMap.
        int referConfigId = 0;
        if (accountIds.length == 0) {
            return new HashMap();
        }
        List siteList = null;
        Map map2return = new LinkedHashMap();

        // The cache is read only in all-accounts mode without search text, keyed by
        // ServiceDeskUtil's current user id.
        if (accountIds[0] == 0L && searchText == null) {
            siteList = (ArrayList) MSPCacheUtil.getFromCache("SortedSitesMap_0_" + ServiceDeskUtil.getInstance().getUserId());
        }
        // sitesMap is filled only on a cache miss. On a hit it stays empty and is not read,
        // because a hit happens only in all-accounts mode, whose result comes from siteList.
        HashMap sitesMap = new HashMap();
        if (siteList == null) {
            // The site lists of all the given accounts are fetched up front; the loop below looks
            // each account up in this map.
            HashMap accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(accountIds, userId, referConfigId);
            Map allSitesMap = this.getAllSites();
            Map allAccountsMap = null;
            if (appendAccountName) {
                allAccountsMap = AccountUtil.getInstance().getAllAccounts(false);
            }
            ArrayList sitesList = null;
            Iterator sitesIter = null;
            Long siteId = null;
            String siteName = null;
            String accountName = null;
            ArrayList accountsList = null;
            // In all-accounts mode the accounts to walk are the user's own accounts; otherwise the
            // given ids are used as they are.
            if (accountIds[0] == 0L) {
                accountsList = AccountUtil.getInstance().getUserAccounts(userId);
            } else {
                accountsList = new ArrayList(Arrays.asList(accountIds));
            }

            for (int i = 0; i < accountsList.size(); ++i) {
                if (appendAccountName) {
                    accountName = (String) allAccountsMap.get(accountsList.get(i));
                }

                // An account with no entry in the site map contributes no sites.
                sitesList = (ArrayList) accountSiteMap.get(accountsList.get(i));
                if (sitesList != null) {
                    sitesIter = sitesList.iterator();
                    while (sitesIter.hasNext()) {
                        siteId = (Long) sitesIter.next();
                        siteName = (String) allSitesMap.get(siteId);
                        if (appendAccountName) {
                            // For example, account "North" and site "Main" give the label "North,
                            // Main".
                            siteName = accountName + ", " + siteName;
                        }

                        // Search is a case-insensitive substring match on the full label, so with
                        // prefixing it can also match the account name; "nor" keeps "North, Main".
                        if (searchText != null) {
                            int startIndex = siteName.toLowerCase().indexOf(searchText.toLowerCase());
                            if (startIndex < 0) {
                                continue;
                            }
                        }
                        // The map is keyed by site id, so a site reached through two accounts
                        // appears once, with the label from the later account.
                        sitesMap.put(siteId, siteName);
                    }
                }
            }

            siteList = this.sortByValueAsList(sitesMap, true);
            // Results filtered by search text are never cached, since they differ with each
            // search.
            if (accountIds[0] == 0L && searchText == null) {
                //cache it with table dependencies
                ArrayList tableNames = new ArrayList();
                tableNames.add("AccountSiteMapping");
                tableNames.add("AccountDefinition");
                tableNames.add("SDOrganization");
                tableNames.add("UserSiteMapping");
                MSPCacheUtil.addToCache("SortedSitesMap_0_" + ServiceDeskUtil.getInstance().getUserId(), siteList, tableNames);
            }
        }

        if (accountIds[0] == 0L) {
            // Pages hold 100 entries: page 1 covers indexes 0 to 99, and page 3 covers 200 to 299.
            map2return = this.getSubMap(siteList, (page - 1) * 100, page * 100 - 1);
        } else {
            // For a specific account the whole filtered map is returned, sorted, without paging.
            map2return = AccountUtil.getInstance().sortByValue(sitesMap, true);
        }

        return map2return;
    }


    /**
     * Inverts the map into a TreeMap keyed by label, so the order is by name, then emits Site
     * objects in that order. Labels the comparator treats as equal collapse into one entry,
     * keeping the id seen last.
     */
    private List sortByValueAsList(Map keyValueMap, boolean ignoreCase) {

        TreeMap sortedMap = null;
        if (ignoreCase) {
            sortedMap = new TreeMap(new AlphabeticSortImpl());
        } else {
            sortedMap = new TreeMap();
        }
        Iterator keyIter = keyValueMap.keySet().iterator();
        Iterator valuesIter = keyValueMap.values().iterator();
        Long key = null;
        String value = null;

        while (keyIter.hasNext() && valuesIter.hasNext()) {
            key = (Long) keyIter.next();
            value = (String) valuesIter.next();
            sortedMap.put(value, key);
        }

        ArrayList siteList = new ArrayList();

        keyIter = sortedMap.keySet().iterator();
        valuesIter = sortedMap.values().iterator();
        String strKey = null;
        Long lValue = null;
        while (keyIter.hasNext() && valuesIter.hasNext()) {
            strKey = (String) keyIter.next();
            lValue = (Long) valuesIter.next();
            Site site = new Site(strKey, lValue);
            siteList.add(site);
        }
        return siteList;
    }

    /**
     * from and to are inclusive indexes, and to is clamped to the last index. A short final page
     * returns only the remaining entries, and a page past the end returns an empty map. The pair
     * (-1, -1) selects the whole list.
     */
    private Map getSubMap(List siteList, int from, int to) {
        LinkedHashMap lm = new LinkedHashMap();
        if (from == -1 && to == -1) {
            from = 0;
            to = siteList.size();
        }

        if (to >= siteList.size()) {
            to = siteList.size() - 1;
        }

        for (; from <= to; ++from) {
            Site site = (Site) siteList.get(from);
            lm.put(site.getSiteId(), site.getSiteName());
        }
        return lm;
    }


    private Map getAllSites() throws Exception {
        // getAllSite runs inside MSPThreadLocalScope.run with a null scope map; its result is the
        // site-id-to-name lookup used to label ids.
        return MSPThreadLocalScope.run(null, () -> {
            return ServiceDeskUtil.getInstance().getAllSite();
        });
    }

    /**
     * Pairs a sorted label with its site id, so getSubMap can take page slices by index.
     */
    private class Site {
        String siteName = null;
        long siteId = 0L;

        public Site(String siteName, long siteId) {
            this.siteName = siteName;
            this.siteId = siteId;
        }

        public long getSiteId() {
            return this.siteId;
        }


        public String getSiteName() {
            return this.siteName;
        }
    }

}
