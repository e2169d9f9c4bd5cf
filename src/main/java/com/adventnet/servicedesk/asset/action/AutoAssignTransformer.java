package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * Transformer of the workstation auto-assign list: the help-desk's plain cells.
 */
public class AutoAssignTransformer extends SDDefaultTransformer
{
}
