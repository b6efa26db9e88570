/*
 * Stand-in for the platform's application service: the application that a form belongs to, from
 * the platform's form table (entity bos_formmeta).
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

	/** The form's application, its id under "id"; null when the form has none. */
	public static DynamicObject getBizAppByFormID(String formId) {
		DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
				new QFilter[] { new QFilter("id", "=", formId) });
		if (form == null || StringUtils.isBlank(form.getString("bizappid"))) {
			return null;
		}
		DynamicObject bizApp = new DynamicObject("bos_devportal_bizapp");
		bizApp.set("id", form.getString("bizappid"));
		return bizApp;
	}
}
