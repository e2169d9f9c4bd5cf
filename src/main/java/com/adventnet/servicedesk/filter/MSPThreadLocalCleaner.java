package com.adventnet.servicedesk.filter;

import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter that clears both MSP thread locals around each request, so values set while
 * serving one request do not carry over to the next request handled on the same pooled thread.
 */
public class MSPThreadLocalCleaner implements Filter
{
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	public void destroy()
	{
	}

	private static final Logger LOGGER = Logger
			.getLogger(MSPThreadLocalCleaner.class.getName());

	/**
	 * @param req
	 *            The servlet request we are processing
	 * @param res
	 *            The servlet response we are creating
	 * @param chain
	 *            The filter chain we are processing
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet error occurs
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException,
			ServletException
	{
		// Clear anything left on this thread before a fresh request starts.
		if (DispatcherType.REQUEST.equals(req.getDispatcherType())) {
			removeThreadLocals();
		}
		try
		{
			
			// Call the next filter in the chain.
			chain.doFilter(req, res);

		}
		finally
		{
			// Keep the thread locals during an include, unless an error exception is pending.
			if ( ! DispatcherType.INCLUDE.equals(req.getDispatcherType()) || req.getAttribute("javax.servlet.error.exception") != null )
			{
				removeThreadLocals();
			}
		}
	}

	private void removeThreadLocals() {
		try
		{
			MSPThreadLocal.remove();
		} catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,
					"Failed to remove MSPThreadLocal: " + e.getMessage());
		}

		// Each removal has its own try, so a failure clearing the first still lets the second be
		// cleared. Failures are logged and not rethrown, so cleanup cannot replace the request's
		// own result.
		try
		{
			MSPCustomThreadLocal
					.remove();
		} catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Failed to remove MSPCustomThreadLocal: " + e.getMessage());
		}
	}
}
