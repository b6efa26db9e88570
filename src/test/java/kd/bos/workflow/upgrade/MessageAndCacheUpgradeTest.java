/*
 * Checks upgrade services that run after the SQL scripts for event queues and message types, and
 * one that clears cached entity-operation entries. messageType seeds two message types, message
 * and task, with their language rows, which the circulate and menu tests build on. Tests read rows
 * back with LISTAGG and CONCAT_WS and check both the success flag and the text the service
 * reports.
 */
package kd.bos.workflow.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

class MessageAndCacheUpgradeTest extends UpgradeTestSupport {

	/**
	 * The fixed id the circulate message type is expected to be written under.
	 */
	private static final String CIRCULATE_ID = "2001413935542051840";

	/**
	 * Seeds message with two channels and two languages, and task with one channel and only zh_CN,
	 * in the workflow database.
	 */
	private static void messageType() {
		sql("wf", "INSERT INTO t_msg_type (fid, fnumber, fname, fchannels, fchannelname) VALUES "
				+ "(1, 'message', '消息', 'email,sms', '邮件,短信'), (2, 'task', '任务', 'email', '邮件')");
		sql("wf", "INSERT INTO t_msg_type_l VALUES ('m1', 1, 'zh_CN', '消息', '邮件,短信', NULL), "
				+ "('m2', 1, 'en_US', 'Message', 'Email,SMS', NULL), ('t1', 2, 'zh_CN', '任务', '邮件', NULL)");
	}

	@Test
	void eventQueueIdsAreWrittenUnderTheirQueueAndTheCacheIsDropped() {
		set("bec.engine.slowEventQueue", "11,12");
		set("bec.engine.urgentEventQueue", "21");
		// A cached value that the service must drop once it writes queue rows.
		EvtCacheHelper.putEvtQueue("cached");

		assertTrue(after("evtQueueUpgradeService", null).isSuccess());

		// Each configured event id becomes its own row: 11 and 12 under one fid and 21 under
		// another; the query orders by fid descending, then event id.
		assertEquals("1901635425638819840:11,1901635425638819840:12,1901635369443534848:21", value("wf",
				"SELECT LISTAGG(CONCAT(fid, ':', feventid), ',') WITHIN GROUP (ORDER BY fid DESC, feventid) FROM t_evt_queueconfigdetail"));
		// Each of the three rows has its own entry id.
		assertEquals("3", value("wf", "SELECT COUNT(DISTINCT fentryid) FROM t_evt_queueconfigdetail"));
		assertNull(EvtCacheHelper.getEvtQueue());
	}

	@Test
	void noEventQueueValueWritesNothing() {
		EvtCacheHelper.putEvtQueue("cached");

		assertTrue(after("evtQueueUpgradeService", null).isSuccess());

		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_evt_queueconfigdetail"));
		// With no queue settings nothing is written and the cache entry stays, so the cache is
		// dropped only along with written rows.
		assertEquals("cached", EvtCacheHelper.getEvtQueue());
	}

	@Test
	void circulateTypeIsAddedWithTheChannelsOfMessage() {
		messageType();

		UpgradeResult result = after("addCirculateMessageTypeService", null);

		assertTrue(result.isSuccess());
		assertEquals("Successfully repaired 1 pieces of data", result.getLog());
		// The new type copies message's channels and channel names, takes category message and is
		// marked preset.
		assertEquals("circulate|传阅|message|email,sms|邮件,短信|1", value("wf", "SELECT CONCAT_WS('|', fnumber, fname, fcategory, "
				+ "fchannels, fchannelname, fispreinsdata) FROM t_msg_type WHERE fid = " + CIRCULATE_ID));
		// Language rows come for en_US, zh_CN and zh_TW; only zh_CN gets a name, channel names
		// come from message's row of the same language, and zh_TW, which message lacks, stays
		// empty.
		assertEquals("en_US::Email,SMS|zh_CN:传阅:邮件,短信|zh_TW::", value("wf", "SELECT LISTAGG(CONCAT_WS(':', flocaleid, fname, "
				+ "fchannelname), '|') WITHIN GROUP (ORDER BY flocaleid) FROM t_msg_type_l WHERE fid = " + CIRCULATE_ID));
	}

	@Test
	void existingCirculateTypeIsOnlyMarkedPreset() {
		messageType();
		// A circulate type already exists and is not preset.
		sql("wf", "INSERT INTO t_msg_type (fid, fnumber, fname, fispreinsdata) VALUES (3, 'circulate', 'own', '0')");

		assertTrue(after("addCirculateMessageTypeService", null).isSuccess());

		// Its id and name stay, only the preset flag changes, and no language rows are added
		// beyond messageType's three.
		assertEquals("3|own|1", value("wf", "SELECT CONCAT_WS('|', fid, fname, fispreinsdata) FROM t_msg_type WHERE fnumber = 'circulate'"));
		assertEquals("3", value("wf", "SELECT COUNT(*) FROM t_msg_type_l"));
	}

	@Test
	void failedCirculateInsertRollsBack() {
		messageType();
		// Dropping a column of the language table makes the service's insert there fail.
		sql("wf", "ALTER TABLE t_msg_type_l DROP COLUMN fdesc");

		UpgradeResult result = after("addCirculateMessageTypeService", null);

		assertFalse(result.isSuccess());
		assertTrue(result.getErrorInfo().startsWith("MesssgeTypeConfigServiceImpl--- upgrade is error!"), result.getErrorInfo());
		// No circulate type row remains after the failure.
		assertEquals("0", value("wf", "SELECT COUNT(*) FROM t_msg_type WHERE fnumber = 'circulate'"));
	}

	@Test
	void messageMenuIsRebuiltFromTheTypesButTask() {
		messageType();
		// A stale menu row and its language row, which the rebuild must remove.
		sql("wf", "INSERT INTO t_wf_msgmenuconfig (fid, fnumber) VALUES (5, 'stale')");
		sql("wf", "INSERT INTO t_wf_msgmenuconfig_l VALUES ('s', 5, 'zh_CN', 'stale')");

		UpgradeResult result = after("messsgeTypeConfigService", null);

		assertTrue(result.isSuccess());
		assertEquals("Successfully repaired 1 pieces of data", result.getLog());
		// Only message gets a menu row, reusing the type's id, number and name, linked by
		// fmsgtypeid and shown in both centres; task is left out.
		assertEquals("1|message|消息|1|1|1|message", value("wf", "SELECT LISTAGG(CONCAT_WS('|', fid, fnumber, fname, fmsgtypeid, "
				+ "fmsgcentershow, fpersonalcentershow, fcategory), ',') FROM t_wf_msgmenuconfig"));
		// The language rows copy message's own, keyed by the same pkids, and the stale row is
		// gone.
		assertEquals("m1:zh_CN:消息,m2:en_US:Message", value("wf", "SELECT LISTAGG(CONCAT_WS(':', fpkid, flocaleid, fname), ',') "
				+ "WITHIN GROUP (ORDER BY fpkid) FROM t_wf_msgmenuconfig_l"));
	}

	@Test
	void entityOperationKeysOfProcessDefinitionsLeaveTheCache() {
		// Two process definitions give the entity-operation pairs whose cache entries must go.
		sql("wf", "INSERT INTO t_wf_procdefinfo VALUES (1, 'bill_a', 'submit'), (2, 'bill_b', 'audit')");
		WfCacheHelper.put(WfCacheHelper.getWholeKey("bill_a", "submit"), "a");
		WfCacheHelper.put(WfCacheHelper.getWholeKey("bill_b", "audit"), "b");
		// A key for a pair no definition has, which must survive.
		WfCacheHelper.put(WfCacheHelper.getWholeKey("bill_a", "audit"), "kept");

		UpgradeResult result = before("clearEntityOperationCacheService");

		assertTrue(result.isSuccess());
		assertEquals("start...finish...", result.getErrorInfo());
		assertNull(WfCacheHelper.get(WfCacheHelper.getWholeKey("bill_a", "submit")));
		assertNull(WfCacheHelper.get(WfCacheHelper.getWholeKey("bill_b", "audit")));
		assertEquals("kept", WfCacheHelper.get(WfCacheHelper.getWholeKey("bill_a", "audit")));
	}
}
