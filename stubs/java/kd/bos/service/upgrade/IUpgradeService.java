/*
 * Stand-in for the platform's upgrade plug-in interface. The platform calls a plug-in before and
 * after it runs an SQL upgrade file; a WithResult call turns the result map of its Map
 * counterpart into an UpgradeResult, and no map means success.
 */
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {

	default Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return null;
	}

	default Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return null;
	}

	default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		return toResult(beforeExecuteSql(ver, iteration, dbKey, sqlFileName));
	}

	default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		return toResult(afterExecuteSql(ver, iteration, dbKey, sqlFileName));
	}

	private static UpgradeResult toResult(Map<String, Object> resultMap) {
		UpgradeResult result = new UpgradeResult();
		if (resultMap != null) {
			result.setSuccess(!Boolean.FALSE.equals(resultMap.get("success")));
			result.setLog((String) resultMap.get("log"));
			result.setEl((String) resultMap.get("el"));
			result.setErrorInfo((String) resultMap.get("errorInfo"));
		}
		return result;
	}
}
