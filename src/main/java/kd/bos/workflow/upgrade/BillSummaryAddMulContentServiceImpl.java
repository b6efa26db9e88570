/*
 * Fills the multilingual content column fshowcontentmul of the to-do summary config entries with
 * each entry's fshowcontent value wherever fshowcontentmul is null or a single space.
 * beforeExecuteSqlWithResult reads the matching rows from the workflow route, builds one parameter
 * pair per row, and writes them back with a batch update inside a new transaction. The result
 * reports how many rows were repaired or, on failure, the exception message.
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
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description:  设置待办汇总配置分录表内容多语言字段值为分录原字段值
 */

public class BillSummaryAddMulContentServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // 查出所有待办汇总配置分录中 fshowcontentmul字段的值是空值的数据
        String sql = "select fentryid,fshowcontent,fshowcontentmul from t_wf_mbillsumarycfgentry  where fshowcontentmul is null or fshowcontentmul = ' '";
        Object[] param = new Object[0];
        List<Object[]> paramsList = new ArrayList<>();
        TXHandle tx = TX.requiresNew();
        try {
            int count = 0;
            try (DataSet ds = DB.queryDataSet("wf.devops.plugin.getSetting",DBRoute.workflow,sql,param)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // The order must match the update's placeholders: the content value first,
                    // then the entry id.
                    List<Object> objects = new ArrayList<>(2);
                    objects.add(row.get("fshowcontent"));
                    objects.add(row.get("fentryid"));
                    paramsList.add(objects.toArray());
                }
            }
            // When no rows match, the update is skipped and count stays 0, which produces the "No
            // repairable data available" log.
            if(paramsList.size()>0){
                // 设置内容多语言字段值和原内容字段值相同
                String updatesql = "update t_wf_mbillsumarycfgentry set fshowcontentmul= ? where fentryid = ?";
                // The value returned by WfUtils.executeBatch is what the success log reports as
                // the number of repaired rows.
                count = WfUtils.executeBatch(updatesql,paramsList,1000);
            }

            result.setSuccess(true);
            if (0 == count)
                result.setLog("No repairable data available");
            else
                result.setLog(String.format("Successfully repaired %s pieces of data", count));
        }catch (Exception e){
            // The transaction is marked for rollback, and the message, or the stack trace when the
            // message is blank, goes into errorInfo; finally still closes the transaction.
            tx.markRollback();
            result.setSuccess(false);
            String info = e.getMessage();
            if (StringUtils.isBlank(info)) {
                info = Arrays.toString(e.getStackTrace());
            }
            result.setErrorInfo("RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error!"+info);
            return result;
        }finally {
            tx.close();
        }

        return result;
    }
}
