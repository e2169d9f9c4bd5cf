/*
 * Checks that MSPThreadLocalScope swaps in a scope map for the length of a task and puts back what
 * was there, whether the task returns, throws or sets its own map.
 */
package com.adventnet.mspdesk.util;

import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.io.IOException;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;

public class MSPThreadLocalScopeTest
{
	@After
	public void clear()
	{
		MSPThreadLocal.remove();
	}

	private static HashMap map(String accountId)
	{
		HashMap map = new HashMap();
		map.put("1", accountId);
		return map;
	}

	@Test
	public void runSeesItsMapAndRestoresThePreviousOne() throws Exception
	{
		MSPThreadLocal.set(map("5"));
		// Inside the task, key "1" of map 7 gives account 7; afterwards map 5 is back.
		Long seen = MSPThreadLocalScope.<Long, Exception>run(map("7"), () -> MSPThreadLocal.getAccountId());
		assertEquals(Long.valueOf(7), seen);
		assertEquals(Long.valueOf(5), MSPThreadLocal.getAccountId());

		// A null map clears the scope for the task only.
		MSPThreadLocalScope.run((HashMap) null, () -> assertNull(MSPThreadLocal.get()));
		assertEquals("5", MSPThreadLocal.get().get("1"));
	}

	@Test
	public void withKeyAddsOneKeyAndRestoresAfterACheckedException()
	{
		HashMap previous = map("5");
		previous.put("11", "true");
		MSPThreadLocal.set(previous);
		try {
			// withKey overlays one key for the task while key 11 stays visible, and the
			// IOException reaches the caller unchanged.
			MSPThreadLocalScope.<Long, Exception>withKey("1", "9", () -> {
				assertEquals("9", MSPThreadLocal.get().get("1"));
				assertEquals("true", MSPThreadLocal.get().get("11"));
				throw new IOException("fails");
			});
			fail("the checked exception must come through");
		} catch (Exception e) {
			assertTrue(e instanceof IOException);
		}
		assertEquals(previous, MSPThreadLocal.get());

		MSPThreadLocal.remove();
		// A map the task sets itself is undone too, leaving none behind.
		MSPThreadLocalScope.run(() -> MSPThreadLocal.set(map("3")));
		assertNull(MSPThreadLocal.get());
	}
}
