/*
 * Checks the service that imports a preset process template from a deploy row of the wfs database
 * after its SQL file runs. deployContent builds the content in the form the service reads: a
 * template export XML for XMLDecoder, written as one Java-serialized String and Base64 encoded.
 * The tests cover content held on the deploy row or split over detail rows, replacing a template
 * of the same number, a missing deploy row, unreadable content, and the service registry's lookup
 * by name or type.
 */
package kd.bos.workflow.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.wf.servicehelper.ServiceFactory;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.service.WorkflowService;

class PresetProcTemplateTest extends UpgradeTestSupport {

	/** Base64 of the serialized template export XML of one template. */
	private static String deployContent(String number) throws IOException {
		// The XML builds a ProcTemplateExportModel whose templates list gets one wf_proctemplate
		// DynamicObject with id 42, the given number, create and modify dates, and creator and
		// modifier ids.
		String xml = "<java class=\"java.beans.XMLDecoder\"><object class=\"kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel\">"
				+ "<void property=\"templates\"><void method=\"add\"><object class=\"kd.bos.dataentity.entity.DynamicObject\">"
				+ "<string>wf_proctemplate</string>" + field("id", "<long>42</long>") + field("number", "<string>" + number + "</string>")
				+ field("createDate", "<object class=\"java.util.Date\"><long>1704067200000</long></object>")
				+ field("modifyDate", "<object class=\"java.util.Date\"><long>1706745600000</long></object>")
				+ field("creatorid_id", "<long>1001</long>") + field("modifierid_id", "<long>1002</long>")
				+ "</object></void></void></object></java>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The XML is stored as a serialized String, so it must be deserialized before the XML
			// can be decoded.
			out.writeObject(xml);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * One XMLDecoder call of set(name, value) on the DynamicObject.
	 */
	private static String field(String name, String value) {
		return "<void method=\"set\"><string>" + name + "</string>" + value + "</void>";
	}

	/**
	 * The imported template row as number, preset, status, create date, modify date, creator and
	 * modifier joined by bars.
	 */
	private static String template() {
		return value("wf", "SELECT CONCAT_WS('|', fnumber, fpreset, fstatus, fcreatedate, fmodifydate, fcreatorid, fmodifierid) "
				+ "FROM t_wf_proctpl");
	}

	@Test
	void templateOfTheDeployRowIsImportedAsPresetAndEnabled() throws IOException {
		// Two deploy rows share the file name; the template is only on the later one, fid 2.
		sql("wfs", "INSERT INTO t_wf_deploysql (fid, ffilename, ffilecontent) VALUES (1, 'tpl.sql', 'old'), (2, 'tpl.sql', ?)",
				deployContent("TPL_LEAVE"));

		UpgradeResult result = after("presetProcTemplateService", "tpl.sql");

		assertTrue(result.isSuccess(), result.getErrorInfo());
		// The template is preset and enabled and keeps the dates and user ids from the XML.
		assertEquals("TPL_LEAVE|1|enable|2024-01-01 00:00:00|2024-02-01 00:00:00|1001|1002", template());
		// The id 42 from the XML is not kept; the row gets a new id.
		assertNotEquals("42", value("wf", "SELECT fid FROM t_wf_proctpl"));
		// The row used is marked successful with an execution time, while the older row of the
		// same name stays unmarked.
		assertEquals("1|TRUE", value("wfs", "SELECT CONCAT_WS('|', fissuccess, fexecutiontime IS NOT NULL) FROM t_wf_deploysql WHERE fid = 2"));
		assertEquals("0", value("wfs", "SELECT fissuccess FROM t_wf_deploysql WHERE fid = 1"));
	}

	@Test
	void contentFromDetailRowsReplacesTheTemplateOfTheSameNumber() throws IOException {
		String content = deployContent("TPL_LEAVE");
		// One template has the imported number and one does not.
		sql("wf", "INSERT INTO t_wf_proctpl (fid, fnumber, fstatus) VALUES (7, 'TPL_LEAVE', 'disable'), (8, 'OTHER', 'disable')");
		sql("wfs", "INSERT INTO t_wf_deploysql (fid, ffilename) VALUES (1, 'tpl.sql')");
		// The content is split at 100 characters into two detail rows inserted in reverse; their
		// third values, 1 and 2, give the order in which they must be joined.
		sql("wfs", "INSERT INTO t_wf_deploysqldetail VALUES (12, 1, 2, ?), (11, 1, 1, ?)", content.substring(100), content.substring(0, 100));

		assertTrue(after("presetProcTemplateService", "tpl.sql").isSuccess());

		// The template of the same number is now enabled; the other keeps its status.
		assertEquals("TPL_LEAVE:enable,OTHER:disable", value("wf", "SELECT LISTAGG(CONCAT(fnumber, ':', fstatus), ',') "
				+ "WITHIN GROUP (ORDER BY fnumber DESC) FROM t_wf_proctpl"));
		// The old row with fid 7 was removed rather than updated.
		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_wf_proctpl WHERE fid = 7"));
		// The detail rows are deleted after the import.
		assertEquals("0", value("wfs", "SELECT COUNT(*) FROM t_wf_deploysqldetail"));
	}

	@Test
	void missingDeployRowFails() {
		UpgradeResult result = after("presetProcTemplateService", "none.sql");

		assertFalse(result.isSuccess());
		assertEquals("The deployInfo of none.sql can not found.", result.getErrorInfo());
	}

	@Test
	void badContentIsKeptAsTheDeployError() {
		// Content that is not a Java serialization stream, as the expected "invalid stream header"
		// error shows.
		sql("wfs", "INSERT INTO t_wf_deploysql (fid, ffilename, ffilecontent) VALUES (1, 'bad.sql', 'bm90IGEgc3RyZWFt')");

		UpgradeResult result = after("presetProcTemplateService", "bad.sql");

		assertFalse(result.isSuccess());
		assertTrue(result.getErrorInfo().contains("invalid stream header"), result.getErrorInfo());
		// The same error text is stored on the deploy row, and no template is written.
		assertEquals(result.getErrorInfo(), value("wfs", "SELECT ferrorinfo FROM t_wf_deploysql"));
		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_wf_proctpl"));
	}

	@Test
	void registryGivesOneInstanceByNameOrType() {
		// Lookups by name return one cached instance.
		assertSame(ServiceFactory.getService("presetProcTemplateService"), ServiceFactory.getService("presetProcTemplateService"));
		assertTrue(ServiceFactory.getService(WorkflowService.class).getRepositoryService() instanceof RepositoryServiceImpl);
		// An unknown name throws with a message that names the service.
		RuntimeException notFound = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("unknownService"));
		assertEquals("unknownService对应的服务实现未找到。", notFound.getMessage());

		// putService registers a class name under a new service name, which getService then
		// instantiates.
		ServiceFactory.putService("repositoryForTest", RepositoryServiceImpl.class.getName());
		assertTrue(ServiceFactory.getService("repositoryForTest") instanceof RepositoryServiceImpl);
	}
}
