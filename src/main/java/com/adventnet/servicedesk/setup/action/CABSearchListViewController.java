package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.DefaultViewController;

/**
 * Controller of the CAB search list: the query of the view's definition.
 */
public class CABSearchListViewController extends DefaultViewController
{
}
