package com.calvodex.select2.action;

import com.calvodex.servicedesk.mvc.Action;

/**
 * Base of the select2 list actions, which write their JSONP answer themselves.
 */
public abstract class CustomSelectTag extends Action
{
}
