/*
 * Resolves an import's domain id inside the account that owns the import's site when running under
 * an MSP license, and otherwise defers unchanged to the CSV asset superclass. The site id comes
 * from the props map and is mapped to its account through AccountUtil. The superclass lookup then
 * runs with that account id placed under key "1" of a thread-local scope.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Logger;

public class MSPCSVAssetUtil extends com.adventnet.servicedesk.admin.util.CSVAssetUtil{
    
    private static final Logger LOGGER = Logger.getLogger(MSPCSVAssetUtil.class.getName());
    
    private static MSPCSVAssetUtil mspcsvAssetUtil = null;

    /**
     * Gets the instance.
     *
     * @return the instance
     * @throws java.lang.Exception the exception
     */
    public static MSPCSVAssetUtil getInstance() throws Exception{
        // Lazy creation: the first call builds the shared instance and later calls return the same
        // one.
        if (mspcsvAssetUtil == null) {
            mspcsvAssetUtil = new MSPCSVAssetUtil();
        }
        return mspcsvAssetUtil;
    }
    
    @Override
    public Long getDomainId(final String domainName, Boolean isUserImport, Boolean fromScan, HashMap props) throws Exception {
        if(ServiceDeskUtil.isMSPLicense() && props.containsKey("siteId")){
            Long accId = null;
            Long siteId = null;
            try{
            // A siteId stored as another type, such as a String, makes the cast throw. The
            // exception is caught and the value is treated as absent, so the call falls through to
            // the unscoped lookup below.
            siteId = (Long) props.get("siteId");
            }catch(Exception e){
                siteId = null;
            }
            if(siteId != null){
                accId = AccountUtil.getInstance().getAccountForSite(siteId);
            }
            // When the site has no account, or no site id could be read, the method also ends in
            // the plain superclass lookup at the bottom.
            if(accId != null){
                // Resolve the domain within the scope of the site's account
                return MSPThreadLocalScope.<Long, Exception>withKey("1",accId.toString(), ()->{
                    return super.getDomainId(domainName, isUserImport, fromScan, props);
                });
            }
        }
        return super.getDomainId(domainName, isUserImport, fromScan, props);
    }
}
