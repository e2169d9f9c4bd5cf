package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.DefaultViewController;

/**
 * Controller of the software list: the query of the view's definition.
 */
public class SoftwareListViewController extends DefaultViewController
{
}
