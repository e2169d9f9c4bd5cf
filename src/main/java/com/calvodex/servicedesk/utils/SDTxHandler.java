/*
 * Opens one connection per call, turns off auto-commit and registers the connection with
 * RelationalAPI while the body runs.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

/**
 * Runs a body of database work in one transaction: committed when the body ends, rolled back when it
 * throws.
 */
public class SDTxHandler
{
	public interface Transaction
	{
		void execute() throws Exception;
	}

	public static void runInTransaction(Transaction transaction) throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			// Auto-commit is turned off before the body runs, so its writes stay pending until
			// commit or rollback.
			con.setAutoCommit(false);
			RelationalAPI.getInstance().setTransaction(con);
			transaction.execute();
			con.commit();
		}
		catch (Exception e) {
			con.rollback();
			// The original exception is rethrown after rollback, so callers still see the failure.
			throw e;
		}
		finally {
			// Cleared whether the body committed or threw, and before the connection is closed.
			RelationalAPI.getInstance().setTransaction(null);
			con.close();
		}
	}
}
