/*
 * Serves one asset page whose submit value picks the path. Export writes a CSV download straight
 * to the response and returns no forward; Import adds rows from posted CSV text and then falls
 * through to the list; any other submit only lists. Listing and import are both scoped by the
 * selected site and by the account id in MSPThreadLocal, where 0 lifts the account limit.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports the assets of the thread's account in a site as CSV ("Export"), adds the assets named in
 * uploaded CSV text to them ("Import"), and lists them.
 */
public class ExportImportAction extends Action {

    /**
     * Reads the first CSV field of a line: either a quoted field with doubled quotes inside, or
     * everything up to the first comma. The second branch can match an empty string, so find
     * always succeeds; e.g. PC-1,x gives group 2 PC-1, and a quoted field gives group 1 with its
     * doubled quotes still in place.
     */
    private static final Pattern FIRST_FIELD = Pattern.compile("^\"((?:[^\"]|\"\")*)\"|^([^,]*)");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ExportImportForm eiForm = (ExportImportForm) form;
        String site = eiForm.getSite();
        // A missing site or the value -1 means no site filter; any other value must parse as a
        // Long, or the request fails.
        Long siteId = site != null && !site.equals("-1") ? Long.valueOf(site) : null;
        if ("Export".equals(eiForm.getSubmit())) {
            response.setContentType("text/csv");
            response.setHeader("Content-Disposition", "attachment; filename=assets.csv");
            PrintWriter out = response.getWriter();
            out.println("Asset Name");
            for (Object name : getAssetNames(siteId)) {
                // Every name is quoted with its inner quotes doubled, so commas and quotes
                // survive; Lab "A" is written as "Lab ""A""", which the import pattern reads back
                // as Lab "A".
                out.println("\"" + name.toString().replace("\"", "\"\"") + "\"");
            }
            out.flush();
            return null;
        }
        if ("Import".equals(eiForm.getSubmit())) {
            request.setAttribute("importedCount", importAssets(eiForm.getCsvData(), siteId));
        }
        request.setAttribute("assetList", getAssetNames(siteId));
        return mapping.findForward("success");
    }

    private ArrayList getAssetNames(Long siteId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        // The left join keeps resources that have no account mapping when no account condition is
        // added; once one is added, only resources mapped to that account remain.
        query.addJoin(new Join("Resources", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        Criteria criteria = null;
        if (siteId != null) {
            criteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
        }
        Long accountId = MSPThreadLocal.getAccountId();
        if (accountId != 0L) {
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        ArrayList names = new ArrayList();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("Resources"); it.hasNext();) {
            names.add(((Row) it.next()).get("RESOURCENAME"));
        }
        return names;
    }

    /**
     * Adds an asset for the first field of each line after the header line, in the site and the thread's
     * account.
     */
    private int importAssets(String csvData, Long siteId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Long accountId = MSPThreadLocal.getAccountId();
        // CRLF and LF line ends both split; a null text gives no lines, so no rows are added and 0
        // is returned.
        String[] lines = csvData == null ? new String[0] : csvData.split("\r?\n");
        int count = 0;
        // Starts at 1 to skip the header line, matching the Asset Name line that Export writes.
        for (int i = 1; i < lines.length; i++) {
            Matcher m = FIRST_FIELD.matcher(lines[i].trim());
            m.find();
            // A quoted field keeps its inner spaces and has its doubled quotes undone, while an
            // unquoted one is trimmed; blank lines or lines with an empty first field give an
            // empty name and are skipped.
            String name = m.group(1) != null ? m.group(1).replace("\"\"", "\"") : m.group(2).trim();
            if (name.isEmpty()) {
                continue;
            }
            Row resource = new Row("Resources");
            resource.set("RESOURCENAME", name);
            resource.set("SITEID", siteId);
            dob.addRow(resource);
            if (accountId != 0L) {
                Row mapping = new Row("ResourceAccountMapping");
                mapping.set("RESOURCEID", resource.get("RESOURCEID"));
                mapping.set("ACCOUNTID", accountId);
                dob.addRow(mapping);
            }
            count++;
        }
        // All rows are stored by one add after the loop, so the count returned is the number of
        // assets sent to that call.
        DataAccessUtil.getInstance().add(dob);
        return count;
    }
}
