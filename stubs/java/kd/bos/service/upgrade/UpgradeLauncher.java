/*
 * Stand-in for the platform's upgrade run: gets a plug-in by its name registered in
 * ServiceFactory, or by its class name, calls it before and after it runs an SQL file's
 * statements on the workflow route, and prints both results.
 * Usage: UpgradeLauncher NAME [FILE]
 */
package kd.bos.service.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.wf.servicehelper.ServiceFactory;

public class UpgradeLauncher {

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("Usage: UpgradeLauncher NAME [FILE]");
			return;
		}
		IUpgradeService service = (IUpgradeService) (args[0].contains(".")
				? TypesContainer.getOrRegisterSingletonInstance(args[0])
				: ServiceFactory.getService(args[0]));
		Path file = args.length > 1 ? Paths.get(args[1]) : null;
		String sqlFileName = file == null ? null : file.getFileName().toString();
		String dbKey = DBRoute.workflow.getRouteKey();
		System.out.println("before: " + service.beforeExecuteSqlWithResult(null, null, dbKey, sqlFileName));
		if (file != null) {
			DB.execute(DBRoute.workflow, Files.readString(file));
		}
		System.out.println("after: " + service.afterExecuteSqlWithResult(null, null, dbKey, sqlFileName));
	}
}
