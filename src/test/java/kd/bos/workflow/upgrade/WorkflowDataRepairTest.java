/*
 * Checks data-repair upgrade services that run before the SQL scripts and fill derived columns
 * from related tables. Each test seeds rows in the wf and sys databases, runs one service by name,
 * or the participant-model service through TypesContainer, then compares the repaired rows and the
 * summary text the service reports. Some rows are set up so they must be skipped, and the failure
 * tests narrow a column so one write fails and check that nothing written stays.
 */
package kd.bos.workflow.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.TypesContainer;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class WorkflowDataRepairTest extends UpgradeTestSupport {

	/**
	 * This service is looked up by class name through TypesContainer rather than through
	 * ServiceFactory.
	 */
	private static final String PARTICIPANT_MODEL = "kd.bos.workflow.upgrade.ParticipantModelActNameUpgradeServiceImpl";

	/**
	 * Runs it with the same arguments before uses.
	 */
	private static UpgradeResult participantModelRepair() {
		return ((IUpgradeService) TypesContainer.getOrRegisterSingletonInstance(PARTICIPANT_MODEL))
				.beforeExecuteSqlWithResult("1.0", "1", "wf", null);
	}

	@Test
	void processConfigTakesItsDefinitionAndTheNextPersonFlagByPrecedence() {
		// Three model JSONs for the next-person flag: 11 has only the setting model's flag true,
		// 12 has that flag false but allowNextPersonWhenStart true, and 13 has only
		// allowNextPersonWhenStart true.
		sql("wf", "INSERT INTO t_wf_gebytearray VALUES "
				+ "(11, '{\"properties\":{\"allowNextPersonSettingModel\":{\"allowNextPersonWhenMatch\":true}}}'), "
				+ "(12, '{\"properties\":{\"allowNextPersonSettingModel\":{\"allowNextPersonWhenMatch\":false},\"allowNextPersonWhenStart\":true}}'), "
				+ "(13, '{\"properties\":{\"allowNextPersonWhenStart\":true}}')");
		// Definition status comes in mixed case, and only the first definition has a create date.
		sql("wf", "INSERT INTO t_wf_procdef (fid, fresourceid, fenable, fentrabill, foperation, fcreatedate) VALUES "
				+ "(1, 11, 'ENABLE', 'bill_a', 'submit', TIMESTAMP '2024-01-02 00:00:00'), (2, 12, 'disable', 'bill_b', 'audit', NULL), "
				+ "(3, 13, 'enable', 'bill_c', 'save', NULL)");
		sql("wf", "INSERT INTO t_wf_processconfig (fid, fprocdefid) VALUES (101, 1), (102, 2), (103, 3)");

		UpgradeResult result = before("processConfigUpgradeService");

		assertTrue(result.isSuccess());
		assertEquals("success", result.getErrorInfo());
		// Config 101 takes entity, operation and create date from definition 1; ENABLE in upper
		// case still gives 1, and the setting-model flag true gives 1.
		assertEquals("bill_a|submit|1|1|2024-01-02 00:00:00", value("wf", "SELECT CONCAT_WS('|', fentitynumber, foperation, "
				+ "fisallownextperson, fenable, fcreatedate) FROM t_wf_processconfig WHERE fid = 101"));
		// Config 102: the setting-model flag false wins over allowNextPersonWhenStart true, and
		// disable gives 0.
		assertEquals("bill_b|0|0", value("wf", "SELECT CONCAT_WS('|', fentitynumber, fisallownextperson, fenable) "
				+ "FROM t_wf_processconfig WHERE fid = 102"));
		// Config 103 has no setting model, so allowNextPersonWhenStart true gives 1.
		assertEquals("bill_c|1|1", value("wf", "SELECT CONCAT_WS('|', fentitynumber, fisallownextperson, fenable) "
				+ "FROM t_wf_processconfig WHERE fid = 103"));
	}

	@Test
	void taskHandleLogTakesItsTaskProcessInfo() {
		sql("wf", "INSERT INTO t_wf_hitaskinst VALUES (201, 1, 301, 'BK1', 'BILL-1')");
		// Log 401 has only its task id and needs repair.
		sql("wf", "INSERT INTO t_wf_taskhandlelog (fid, ftaskid) VALUES (401, 201)");
		// Log 402 already has values and must be left as it is.
		sql("wf", "INSERT INTO t_wf_taskhandlelog VALUES (402, 201, 7, 8, 'old', 'old')");

		UpgradeResult result = before("repairTaskHandleLogUpgradeService");

		assertTrue(result.isSuccess());
		// The count is 1, since only 401 needed repair.
		assertEquals("成功修复数据1条。", result.getErrorInfo());
		assertEquals("1|301|BK1|BILL-1", value("wf", "SELECT CONCAT_WS('|', fprocdefid, fprocinstid, fbusinesskey, fbillno) "
				+ "FROM t_wf_taskhandlelog WHERE fid = 401"));
		assertEquals("7|8|old|old", value("wf", "SELECT CONCAT_WS('|', fprocdefid, fprocinstid, fbusinesskey, fbillno) "
				+ "FROM t_wf_taskhandlelog WHERE fid = 402"));
	}

	@Test
	void failedBatchRollsBackTheRepairedRows() {
		// A six-character fbillno cannot hold the second task's bill number, so that write fails.
		sql("wf", "ALTER TABLE t_wf_taskhandlelog ALTER COLUMN fbillno SET DATA TYPE VARCHAR(6)");
		sql("wf", "INSERT INTO t_wf_hitaskinst VALUES (201, 1, 301, 'BK1', 'BILL-1'), (202, 2, 302, 'BK2', 'BILL-TOO-LONG')");
		sql("wf", "INSERT INTO t_wf_taskhandlelog (fid, ftaskid) VALUES (401, 201), (402, 202)");

		UpgradeResult result = before("repairTaskHandleLogUpgradeService");

		assertFalse(result.isSuccess());
		assertEquals("RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error!", result.getLog());
		// Even 401, whose values fit, keeps fprocdefid 0, so the repaired rows are rolled back
		// together.
		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_wf_taskhandlelog WHERE fprocdefid <> 0"));
	}

	@Test
	void processInstanceAndItsExecutionsTakeTheTaskBillNumber() {
		sql("wf", "INSERT INTO t_wf_hitaskinst VALUES (201, 1, 301, 'BK1', 'BILL-1')");
		// Instance 303 has no task, so it keeps its one-space value.
		sql("wf", "INSERT INTO t_wf_hiprocinst VALUES (301, ' '), (303, ' ')");
		// Executions take the bill number through their process instance: 501 of instance 301 is
		// filled, 502 of 303 is not.
		sql("wf", "INSERT INTO t_wf_execution VALUES (501, 301, ' '), (502, 303, ' ')");

		UpgradeResult result = before("processInstanceUpgradeService");

		assertTrue(result.isSuccess());
		assertEquals("成功修复流程实例表：1条数据。成功修复历史流程实例表：1条数据。", result.getErrorInfo());
		assertEquals("BILL-1| ", value("wf", "SELECT LISTAGG(fbillno, '|') WITHIN GROUP (ORDER BY fid) FROM t_wf_hiprocinst"));
		assertEquals("BILL-1| ", value("wf", "SELECT LISTAGG(fbillno, '|') WITHIN GROUP (ORDER BY fid) FROM t_wf_execution"));
	}

	@Test
	void participantNamesFillOnlyAnEmptyLanguageTable() {
		sql("sys", "INSERT INTO t_sec_user VALUES (1001), (1002)");
		sql("sys", "INSERT INTO t_sec_user_l VALUES ('u1', 1001, 'zh_CN', '张三'), ('u2', 1002, 'en_US', 'English only')");
		// Only participant 601 should get a name row: user 1002 has only an en_US name and 9999 is
		// no user at all.
		sql("wf", "INSERT INTO t_wf_participant VALUES (601, 1001), (602, 1002), (603, 9999)");
		sql("wf", "INSERT INTO t_wf_hiparticipant VALUES (701, 1001)");
		// The history language table already has a row, so nothing is added there even though
		// 701's user has a name.
		sql("wf", "INSERT INTO t_wf_hiparticipant_l VALUES ('x', 701, 'en_US', 'existing')");

		UpgradeResult result = before("repairParticipantNameUpgradeService");

		assertTrue(result.isSuccess());
		assertEquals("成功修复数据1条。“t_wf_hiparticipant_l”没有需要修复的数据。", result.getErrorInfo());
		assertEquals("601|zh_CN|张三", value("wf", "SELECT CONCAT_WS('|', fid, flocaleid, fname) FROM t_wf_participant_l"));
		assertEquals("1", value("wf", "SELECT COUNT(*) FROM t_wf_participant_l"));
		assertEquals("1", value("wf", "SELECT COUNT(*) FROM t_wf_hiparticipant_l"));
	}

	@Test
	void failedParticipantNameInsertFailsAndRollsBack() {
		// A three-character fname cannot hold the second user's four-character name.
		sql("wf", "ALTER TABLE t_wf_participant_l ALTER COLUMN fname SET DATA TYPE VARCHAR(3)");
		sql("sys", "INSERT INTO t_sec_user VALUES (1001), (1002)");
		sql("sys", "INSERT INTO t_sec_user_l VALUES ('u1', 1001, 'zh_CN', '张三'), ('u2', 1002, 'zh_CN', '欧阳修远')");
		sql("wf", "INSERT INTO t_wf_participant VALUES (601, 1001), (602, 1002)");

		UpgradeResult result = before("repairParticipantNameUpgradeService");

		assertFalse(result.isSuccess());
		assertEquals("RepairParticipantNameUpgradeServiceImpl--- insert is error!", result.getLog());
		// The first participant's row, which fits, is not kept either.
		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_wf_participant_l"));
	}

	@Test
	void modelAndDefinitionTakeTheApplicationOfTheirForm() {
		// form_b's application is a single space, which counts as none.
		sql("sys", "INSERT INTO t_meta_formdesign VALUES ('form_a', 'app_1'), ('form_b', ' ')");
		// Model 803 has no form id.
		sql("wf", "INSERT INTO t_wf_model (fid, fentrabillid) VALUES (801, 'form_a'), (802, 'form_b'), (803, ' ')");
		sql("wf", "INSERT INTO t_wf_procdef (fid, fentrabillid) VALUES (1, 'form_a'), (2, 'form_unknown')");

		UpgradeResult result = before("modelAndProcdefApplicationIdUpgradeService");

		assertTrue(result.isSuccess());
		assertEquals("成功修复流程设计列表：“1”条数据。成功修复流程管理列表：“1”条数据。", result.getErrorInfo());
		// Only 801 gets app_1; 802 and 803 keep a single space.
		assertEquals("app_1| | ", value("wf", "SELECT LISTAGG(fapplicationid, '|') WITHIN GROUP (ORDER BY fid) FROM t_wf_model"));
		// Definition 2's form has no metadata row, so it keeps a space.
		assertEquals("app_1| ", value("wf", "SELECT LISTAGG(fapplicationid, '|') WITHIN GROUP (ORDER BY fid) FROM t_wf_procdef"));
	}

	@Test
	void billSummaryEntriesTakeTheirContentWhenTheMultiLanguageOneIsEmpty() {
		// Null and one-space multi-language values both count as empty and take the entry's
		// content; 903 keeps its own.
		sql("wf", "INSERT INTO t_wf_mbillsumarycfgentry VALUES (901, 'A', NULL), (902, 'B', ' '), (903, 'C', 'kept')");

		UpgradeResult result = before("billSummaryAddMulContentService");

		assertTrue(result.isSuccess());
		assertEquals("Successfully repaired 2 pieces of data", result.getLog());
		assertEquals("A|B|kept", value("wf", "SELECT LISTAGG(fshowcontentmul, '|') WITHIN GROUP (ORDER BY fentryid) "
				+ "FROM t_wf_mbillsumarycfgentry"));
	}

	@Test
	void participantModelTakesTheActivityNameFromItsDefinitionOrDesignModel() {
		// Entity metadata exists for bill_a and bill_m but not for no_entity.
		sql("sys", "INSERT INTO t_meta_entityobject VALUES ('e1', 'bill_a'), ('e2', 'bill_m')");
		// Definition JSON 21 and design model JSON 22, each with one shape whose resourceId
		// matches a participant model's activity id and whose properties.name supplies the name.
		sql("wf", "INSERT INTO t_wf_gebytearray VALUES "
				+ "(21, '{\"childShapes\":[{\"resourceId\":\"UserTask1\",\"properties\":{\"name\":\"审批\"}}]}'), "
				+ "(22, '{\"childShapes\":[{\"resourceId\":\"UserTask9\",\"properties\":{\"name\":\"设计节点\"}}]}')");
		sql("wf", "INSERT INTO t_wf_procdef (fid, fresourceid, fentrabill) VALUES (1, 21, 'bill_a'), (2, 21, 'no_entity')");
		sql("wf", "INSERT INTO t_wf_model (fid, fbpmnxmlid, fentrabill) VALUES (811, 22, 'bill_m')");
		// 1101 uses definition 1, 1102 uses model 811 and has a one-space name, 1103 uses
		// definition 2, and 1104 already has a name.
		sql("wf", "INSERT INTO t_wf_participantmodel VALUES (1101, 1, 0, 'UserTask1', NULL), (1102, 0, 811, 'UserTask9', ' '), "
				+ "(1103, 2, 0, 'UserTask1', NULL), (1104, 1, 0, 'UserTask1', 'named')");
		// 1101's zh_CN language row has no name; its en_US row has one.
		sql("wf", "INSERT INTO t_wf_participantmodel_l VALUES ('p1', 1101, 'zh_CN', NULL), ('p2', 1101, 'en_US', 'english')");

		UpgradeResult result = participantModelRepair();

		assertTrue(result.isSuccess());
		// Two rows are repaired, 1101 and 1102.
		assertEquals("成功修复参与人模型表：2条数据！", result.getErrorInfo());
		assertEquals("审批|设计节点|named", value("wf", "SELECT LISTAGG(factivityname, '|') WITHIN GROUP (ORDER BY fid) "
				+ "FROM t_wf_participantmodel"));
		// 1103 differs from 1101 only in its definition, whose bill no_entity has no metadata row,
		// and it stays null.
		assertNull(value("wf", "SELECT factivityname FROM t_wf_participantmodel WHERE fid = 1103"));
		// The empty zh_CN name is filled and the English one kept.
		assertEquals("审批|english", value("wf", "SELECT LISTAGG(factivityname, '|') WITHIN GROUP (ORDER BY flocaleid DESC) "
				+ "FROM t_wf_participantmodel_l"));
	}

	@Test
	void emptyTablesGiveTheNothingToRepairMessages() {
		assertEquals("没有需要修复的数据。", before("repairTaskHandleLogUpgradeService").getErrorInfo());
		assertEquals("流程实例表中没有需要修复的数据。历史流程实例表中没有需要修复的数据。",
				before("processInstanceUpgradeService").getErrorInfo());
		assertEquals("“t_wf_participant_l”没有需要修复的数据。“t_wf_hiparticipant_l”没有需要修复的数据。",
				before("repairParticipantNameUpgradeService").getErrorInfo());
		assertEquals("流程设计列表中没有需要修复的数据。流程管理列表中没有需要修复的数据。",
				before("modelAndProcdefApplicationIdUpgradeService").getErrorInfo());
		assertEquals("No repairable data available", before("billSummaryAddMulContentService").getLog());
		assertEquals("参与人模型表中没有需要修复的数据！", participantModelRepair().getErrorInfo());
	}
}
