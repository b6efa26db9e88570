/*
 * Stand-in for the platform's account lookup: the account's route keys (setting account.routes,
 * in order) each reach the database that route.<key> names. The databases are embedded H2 ones,
 * so every instance is on localhost and has no port.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.Settings;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {

	public static Account getAccountById(String accountId) {
		List<DBInstance> instances = new ArrayList<>();
		for (String routeKey : Settings.list("account.routes")) {
			String database = DB.getDatabaseName(routeKey);
			String dbtype = DB.getDatabaseUrl(routeKey).split(":")[1];
			instances.add(new DBInstance(routeKey, dbtype, "localhost", 0, database,
					Settings.get("db." + database + ".user", "sa")));
		}
		return new Account(instances);
	}
}
