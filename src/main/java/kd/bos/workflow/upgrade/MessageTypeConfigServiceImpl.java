/*
 * Rebuilds the workflow message menu configuration from the message types after the upgrade SQL
 * runs. afterExecuteSqlWithResult empties t_wf_msgmenuconfig and its multilingual table
 * t_wf_msgmenuconfig_l, then reads every message type from t_msg_type except the one numbered
 * 'task'. It reads those types' localized names from t_msg_type_l through an IN list of the
 * collected ids. Both sets of rows are batch-inserted, and each message type's fid is reused as
 * the config row's fid and fmsgtypeid. The result reports the number of config rows inserted or,
 * on failure, the exception message.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class MessageTypeConfigServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String deleteSql = "delete from t_wf_msgmenuconfig";
        String deleteSqlMul = "delete from t_wf_msgmenuconfig_l";

        // Both tables are emptied first, so each run rebuilds them from the current message types
        // instead of adding to existing rows.
        DB.execute(DBRoute.workflow, deleteSql);
        DB.execute(DBRoute.workflow, deleteSqlMul);
        // The queries and inserts run in a new transaction that is marked for rollback on an
        // exception and closed in finally.
        TXHandle tx = TX.requiresNew();
        try {
            int count = 0;
            String selectSql = "select fid,fnumber,fname from t_msg_type where fnumber != 'task' ";
            List<Object[]> msgConfig = new ArrayList<>();
            List<Object[]> mulTable = new ArrayList<>();
            List<Object> ids = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("MessageTypeConfigServiceImpl", DBRoute.workflow, selectSql)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Values follow the insert's column order: fid, fnumber, fname, fmsgtypeid
                    // (the same fid), fmsgcentershow true, fpersonalcentershow true, and fcategory
                    // "message".
                    List<Object> table = new ArrayList<>();
                    // The collected ids are bound to the multilingual query, one placeholder per
                    // id.
                    ids.add(row.get("fid"));
                    table.add(row.get("fid"));
                    table.add(row.get("fnumber"));
                    table.add(row.get("fname"));
                    table.add(row.get("fid"));// 消息类型id作为fmsgtypeid
                    table.add(true);
                    table.add(true);
                    table.add("message");
                    msgConfig.add(table.toArray());
                }
            }

            // The guard keeps an empty IN list from being built when no message types were found.
            if (ids.size() > 0) {
                // Builds one placeholder per id, separated by commas; for three ids the loop
                // appends " ? ", " , " , " ? ", " , " , " ? ", giving "fid in ( ?  ,  ?  ,  ? )".
                StringBuilder selectMulSql = new StringBuilder("select fpkid,fid,flocaleid,fname from t_msg_type_l where fid in (");
                for (int i = 0; i < ids.size(); i++) {
                    selectMulSql.append(" ? ");
                    if (i < (ids.size() - 1)) {
                        selectMulSql.append(" , ");
                    }
                }
                selectMulSql.append(")");
                try (DataSet ds = DB.queryDataSet("MessageTypeConfigServiceImpl_pa", DBRoute.workflow, selectMulSql.toString(), ids.toArray())) {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        List<Object> table = new ArrayList<>();
                        // Localized rows keep t_msg_type_l's fpkid and fid, so each translation
                        // attaches to the config row that carries the same fid.
                        table.add(row.get("fpkid"));
                        table.add(row.get("fid"));
                        table.add(row.get("flocaleid"));
                        table.add(row.get("fname"));
                        mulTable.add(table.toArray());
                    }
                }
            }

            if (msgConfig.size() > 0) {
                String insert = "insert into t_wf_msgmenuconfig (fid,fnumber,fname,fmsgtypeid,fmsgcentershow,fpersonalcentershow,fcategory) values (?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.workflow, insert, msgConfig);
                // count covers only the main config rows, not the localized rows.
                count = msgConfig.size();
            }
            if (mulTable.size() > 0) {
                String insert = "insert into t_wf_msgmenuconfig_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
                DB.executeBatch(DBRoute.workflow, insert, mulTable);
            }
            result.setSuccess(true);
            if (0 == count)
                result.setLog("No repairable data available");
            else
                result.setLog(String.format("Successfully repaired %s pieces of data", count));
        }catch (Exception e){
            // The transaction is marked for rollback, and the message, or the stack trace when the
            // message is blank, is returned in errorInfo.
            tx.markRollback();
            result.setSuccess(false);
            String info = e.getMessage();
            if (StringUtils.isBlank(info)) {
                info = Arrays.toString(e.getStackTrace());
            }
            result.setErrorInfo("MessageTypeConfigServiceImpl--- upgrade is error!"+info);
            return result;
        }finally {
            tx.close();
        }

        return result;
    }
}
