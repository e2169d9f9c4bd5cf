/*
 * For the "loaned_to" field, removes every user listed in PortalTechnicians from the allowed
 * values by adding a NOT IN subquery on AaaUser.USER_ID to the parent's criteria. Other fields get
 * the parent's criteria unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPAssetLoanEntityHandler extends AssetLoanEntityHandler {

    public MSPAssetLoanEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria returnCriteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
        if ("loaned_to".equals(referringField.getName())) {
            // The subquery selects every PortalTechnicians user id with no filter of its own.
            SelectQuery sql = new SelectQueryImpl(new Table("PortalTechnicians"));
            sql.addSelectColumn(new Column("PortalTechnicians", "USERID"));
            DerivedColumn derivedColumn = new DerivedColumn("USERID", sql);
            Criteria loanedToCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), derivedColumn, QueryConstants.NOT_IN);
            // The exclusion is merged onto whatever criteria the parent produced.
            returnCriteria = APIFrameworkUtil.mergeCriteria(returnCriteria, loanedToCriteria);
        }
        return returnCriteria;
    }
}
