package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans. ActionServlet creates the mapping's form class for each request and fills it
 * from the request parameters through its public one-argument setters (setFoo for parameter "foo").
 */
public class ActionForm
{
}
