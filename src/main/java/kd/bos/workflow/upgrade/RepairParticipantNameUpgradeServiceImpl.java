/*
 * Adds simplified-Chinese participant names to the multilingual tables. It handles two table sets,
 * current participants and history participants, in that order. A set is filled only when its
 * multilingual table currently has no rows at all. In that case every participant row gets a
 * generated string id, its fid, the locale "zh_CN" and the user's name. Both inserts share one new
 * transaction, so a failure on either rolls back both.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 将参与人名称补充到多语言表中。
 */

public class RepairParticipantNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(RepairParticipantNameUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
    	boolean success = true;
    	String log = null;
    	StringBuilder info = new StringBuilder();
    	
    	try {
    		
    		TXHandle tx = TX.requiresNew();
    		try {
    			// The success text is set before the inserts and replaced in the catch block if
    			// they fail.
    			log = "RepairParticipantNameUpgradeServiceImpl--- insert is success!";
    			// The two returned messages are concatenated without a separator into one info
    			// text.
    			info.append(getInfoForInsert("t_wf_participant", "wf_participant", "t_wf_participant_l"))
        			.append(getInfoForInsert("t_wf_hiparticipant", "wf_hiparticipant", "t_wf_hiparticipant_l"));
    		} catch (Exception e) {
    			tx.markRollback();
    			logger.error(WfUtils.getExceptionStacktrace(e));
    			throw e;
    		} finally {
    			tx.close();
    		}
    	} catch(Exception e) {
    		success = false;
    		log = "RepairParticipantNameUpgradeServiceImpl--- insert is error!";
    		// When the message leaves info blank, the stack trace array is recorded instead.
    		info.append(e.getMessage());
            if (StringUtils.isBlank(info)) {
            	info.append(Arrays.toString(e.getStackTrace()));
            }
            logger.info("RepairParticipantNameUpgradeServiceImpl--- insert is error:" + info);
    	}
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
    	return resultMap;
	}
	
	/**
	 * Returns a message naming the multilingual table when nothing was inserted, or the inserted
	 * count otherwise.
	 */
	private String getInfoForInsert(String tableName, String entityName, String tableNameForMul) {
		String info = null;
		int count = 0;
		List<Object[]> paramsList = getParamsList(tableName, entityName, tableNameForMul);
    	// A null list means the multilingual table already held rows or no participant rows were
    	// read. An empty list means no participant had a name. In both cases count stays 0.
    	if(WfUtils.isNotEmptyForCollection(paramsList)) {
    		// The VALUES list has no column names, so the four parameters must follow the table's
    		// column order: id, fid, locale, name.
    		String insertSql = "INSERT into " + tableNameForMul + " VALUES(?, ?, ?, ?) ";
    		try {
    			count = WfUtils.executeBatch(insertSql, paramsList, 1000);
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			}
    	}
    	if (0 == count) {
    		info = String.format(ResManager.loadKDString("“%s”没有需要修复的数据。", "RepairParticipantNameUpgradeServiceImpl_4", "bos-wf-servicehelper", new Object[0]), tableNameForMul);
    	} else {
    		info = String.format(ResManager.loadKDString("成功修复数据%s条。", "RepairParticipantNameUpgradeServiceImpl_5", "bos-wf-servicehelper", new Object[0]), count);
    	}
    	return info;
	}
	
	/**
	 * Builds insert parameters only for an empty multilingual table. Otherwise it returns null.
	 */
	private List<Object[]> getParamsList(String tableName, String entityName, String tableNameForMul) {
		List<Object[]> paramsList = null;
    	String fpkid = null;
    	Long userId = null;
    	String userName = null;
    	StringBuilder sql = new StringBuilder();
    	sql.append("SELECT count(1) num from ").append(tableNameForMul);
    	try(DataSet dsForMul = DB.queryDataSet("RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableNameForMul, DBRoute.workflow, sql.toString());) {
    		if(!dsForMul.isEmpty()) {
    			Iterator<Row> rows = dsForMul.iterator();
    			int count = 0;
    			Row row = null;
    			if(null != rows && rows.hasNext()) {
    				row = rows.next();
    				if(null != row) {
    					// A count above zero skips the whole fill, even if only some participants
    					// have names there.
    					count = row.getInteger("num");
    				}
    			}
    			// 多语言表为空时才补充数据
    			if(count == 0) {
    				sql = new StringBuilder();
    	    		sql.append("SELECT fid, fuserid from ").append(tableName);
    				try(DataSet ds = DB.queryDataSet("RepairParticipantNameUpgradeServiceImpl.beforeExecuteSql." + tableName, DBRoute.workflow, sql.toString());) {
    		    		if (null != ds) {
    		    			paramsList = new ArrayList<>();
    		    			Object[] params = null;
    		    			rows = ds.iterator();
    		    			if(null != rows) {
    		    				try {
    		    					// One string id is generated per fid, so index i pairs the
    		    					// i-th participant row with the i-th id.
    		    					String[] fpkids = ORM.create().genStringIds(entityName, ds.count("fid", false));
    		    					int i=0;
    		    					// With i still 0, the second condition only checks that at
    		    					// least one id was generated.
    		    					if (WfUtils.isNotEmptyForArrays(fpkids) && i < fpkids.length) {
    		    						while(rows.hasNext()) {
    		    							row = rows.next();
    		    							if(null != row) {
    		    								userId = row.getLong("fuserid");
    		    								userName = WfUtils.findUserNameForSimplifiedCHINESE(userId);
    		    								// Participants with no simplified-Chinese name are
    		    								// skipped, but i still advances at the end of the
    		    								// loop. For example, with rows A (no name) and B, B
    		    								// receives fpkids[1] and fpkids[0] goes unused.
    		    								if(null != userName) {
    		    									fpkid = fpkids[i];
    		    									if (WfUtils.isNotEmpty(fpkid)) {
    		    										// Locale.SIMPLIFIED_CHINESE.toString() yields
    		    										// "zh_CN", stored as the language column.
    		    										params = new Object[] {fpkid, row.get("fid"), Locale.SIMPLIFIED_CHINESE.toString(), userName};
    		    			    						paramsList.add(params);
    		    									}
    		    								}
    		    							}
    		    							i++;
    		    						}
    		    					}
    		    				} catch (Exception e) {
    		    					logger.error(WfUtils.getExceptionStacktrace(e));
    		    					throw e;
    		    				}
    		    			}
    		    		}
    				} catch(Exception e) {
    					logger.error(WfUtils.getExceptionStacktrace(e));
    					throw e;
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.error(WfUtils.getExceptionStacktrace(e));
    		throw e;
    	}
    	
    	return paramsList;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

}
