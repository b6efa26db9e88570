/*
 * Stand-in for the platform's upgrade result: success until set otherwise.
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

	private boolean success = true;
	private String log;
	private String el;
	private String errorInfo;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getEl() {
		return el;
	}

	public void setEl(String el) {
		this.el = el;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	@Override
	public String toString() {
		return String.format("success=%s, log=%s, el=%s, errorInfo=%s", success, log, el, errorInfo);
	}
}
