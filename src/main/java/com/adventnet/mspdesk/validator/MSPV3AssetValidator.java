/*
 * Builds the exclusion criteria used to validate an asset value against a request's requester.
 * getCustomCriteria reads the requester from the bean and finds that user's department. It keeps
 * rows whose base column lies outside both the user's and the department's asset key sets. It then
 * merges in a share-asset criteria built from the first target value.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.validator.util.MSPV3ValidationFWUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

public class MSPV3AssetValidator extends MSPV3DataBaseModelValidator {

  private static Logger logger = Logger.getLogger(MSPV3AssetValidator.class.getName());

  @Override
  protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
    // The requester field must hold a numeric string, because Long.parseLong throws
    // NumberFormatException otherwise, including on null, and the exception propagates to the
    // caller.
    Long userID = Long.parseLong(MSPV3ValidationFWUtil.getInstance().getFieldValueIfExists(currentBean, "requester"));
    Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID );
    Hashtable userAssetsMap = MSPAssetUtil.getInstance().getAssetsByUser(userID);
    Hashtable deptAssetsMap = MSPAssetUtil.getInstance().getAssetsByDept(deptID);
    // The two NOT_IN conditions are joined with AND, so a row passes only when its base column is
    // in neither the user's nor the department's key set.
    Criteria criteria = new Criteria(baseColumn, userAssetsMap.keySet().toArray(), QueryConstants.NOT_IN);
    criteria = criteria.and(new Criteria(baseColumn, deptAssetsMap.keySet().toArray(), QueryConstants.NOT_IN));
    criteria = APIFrameworkUtil.mergeCriteria(criteria, getShareAssetCriteria(targetColumnValues, baseColumn.getTableAlias()));
    return criteria;
  }

  private Criteria getShareAssetCriteria(ArrayList<Long> targetColumnValues, String tableAlias) throws Exception {
    // Only the first target value is used, and an empty list yields null instead of a criteria.
    if (targetColumnValues.isEmpty()) {
      return null;
    }
    return MSPDeskUtil.getInstance().getShareAssetCriteria(targetColumnValues.get(0), tableAlias, QueryConstants.NOT_IN);
  }
}
