// Stands in for the SAML sign-on framework's SamlUtil: the global SAML switch, kept in GlobalConfig
// (category SAML, parameter SAML_ENABLED). No identity provider is contacted.
package com.adventnet.authentication.saml.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SamlUtil
{
	public static boolean isSamlEnabled() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SAML", "SAML_ENABLED");
	}
}
