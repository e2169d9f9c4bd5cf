/*
 * Checks that MSPThreadLocalCleaner empties MSPThreadLocal and the "flag" entry of
 * MSPCustomThreadLocal both before the chain runs and after it returns. For an include dispatch it
 * leaves them set, unless the request carries an error exception. One request object is reused, so
 * its dispatcher type and attribute carry over from call to call.
 */
package com.adventnet.servicedesk.filter;

import static org.junit.Assert.*;

import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.util.HashMap;
import javax.servlet.DispatcherType;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MSPThreadLocalCleanerTest
{
	/**
	 * Sets both thread locals so each step can tell whether the filter cleared them.
	 */
	private static void fill()
	{
		MSPThreadLocal.set(new HashMap());
		MSPCustomThreadLocal.set("flag", true);
	}

	@Test
	public void clearsBeforeAndAfterARequestAndKeepsThemDuringAnInclude() throws Exception
	{
		MSPThreadLocalCleaner cleaner = new MSPThreadLocalCleaner();
		MockHttpServletRequest request = new MockHttpServletRequest();
		fill();
		cleaner.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
			assertNull(MSPThreadLocal.get());
			assertNull(MSPCustomThreadLocal.get("flag"));
			// Refilling inside the chain proves the values are cleared again after the chain
			// returns, not only before it.
			fill();
		});
		assertNull(MSPThreadLocal.get());
		assertNull(MSPCustomThreadLocal.get("flag"));

		request.setDispatcherType(DispatcherType.INCLUDE);
		fill();
		cleaner.doFilter(request, new MockHttpServletResponse(), (req, res) -> {});
		assertNotNull(MSPThreadLocal.get());
		assertEquals(Boolean.TRUE, MSPCustomThreadLocal.get("flag"));

		// The dispatcher type is still INCLUDE; only the error attribute is new, and with it the
		// filter clears as for a normal request.
		request.setAttribute("javax.servlet.error.exception", new RuntimeException());
		cleaner.doFilter(request, new MockHttpServletResponse(), (req, res) -> {});
		assertNull(MSPThreadLocal.get());
		assertNull(MSPCustomThreadLocal.get("flag"));
	}
}
