/*
 * Makes sure a "circulate" message type exists, deriving it from the existing "message" type. Both
 * types are loaded by number inside a new transaction. If "circulate" is found, it is only flagged
 * as preset data. Otherwise one base row plus one localized row per supported language are built
 * from the "message" type's channels and channel name, then batch-inserted. Errors mark the
 * transaction for rollback and are returned in the UpgradeResult rather than thrown.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

public class AddCirculateMessageTypeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String  ver, String iteration, String dbKey, String sqlFileName) {


        UpgradeResult result = new UpgradeResult();
        // The "warning" level stays set on every path, successful ones included.
        result.setEl("warning");
        // The handle is closed in finally on every path and marked for rollback only when an
        // exception is caught.
        TXHandle txHandle = TX.requiresNew();
        try {
            List<Object> numbers = new ArrayList<>(2);
            numbers.add("message");
            numbers.add("circulate");
        List<Object[]> paramsList;
        List<Object[]> paramsList_l;
        // Cases: if neither type is found, both lists stay empty and nothing is written. If only
        // "message" is found, one base row and one row per language are built. If "circulate" is
        // found, nothing is inserted whatever the array order.
        DynamicObject[] objects = BusinessDataServiceHelper.load("msg_type", "number,channelname,channels", new QFilter[]{new QFilter("number", "in", numbers)});
        // Flips to false once "circulate" is seen, which cancels the insert even if a "message"
        // row was already processed into paramsList.
        boolean insert =true;
            paramsList  = new ArrayList<>();
            Lang[] langs = WfMultiLangUtils.getSupportLangs();
            int paramSize_l = langs.length;
            // One pre-generated key per supported language, consumed by index j below, so pkIds
            // and langs have the same length.
            final String[] pkIds = DBServiceHelper.genStringIds("t_msg_type", paramSize_l);
            paramsList_l = new ArrayList<>(paramSize_l);
            for (int i=0;i<objects.length;i++){
                String number = objects[i].getString("number");
                    if ("circulate".equals(number)){
                        // Flags the existing type as preset data and stops scanning.
                        String updateMsgTypeSql = "update t_msg_type set fispreinsdata = '1' where fnumber ='circulate'";
                        DB.execute(DBRoute.workflow, updateMsgTypeSql);
                        insert = false;
                        break;
                    }else {
                        ILocaleString channelName = objects[i].getLocaleString("channelname");

                        // Values follow the insert's column order: a fixed id, number, localized
                        // name, category "message", the message type's channels, modify and create
                        // dates, its Chinese channel name or "", the preset flag, and the
                        // description.
                        Object[] param = new Object[]{2001413935542051840L,"circulate",
                                ResManager.loadKDString("传阅", "MesssgeTypeConfigServiceImpl_1", "bos-wf-servicehelper",new Object[0]),"message",
                                objects[i].get("channels"), new Date(), new Date(),WfUtils.isEmpty(channelName) ? "":channelName.getLocaleValue_zh_CN(), true ,
                                ResManager.loadKDString("流程传阅消息，在流程流转过程中接收到的传阅消息，适用于消息中心和配置的消息渠道。",
                                        "MesssgeTypeConfigServiceImpl_2", "bos-wf-servicehelper", new Object[0])};
                        paramsList.add(param);

                        LocaleString nameLocaleString = ResManager.getLocaleString("传阅",
                                "MesssgeTypeConfigServiceImpl_1", "bos-wf-servicehelper");
                        LocaleString descLocaleString =ResManager.getLocaleString("流程传阅消息，在流程流转过程中接收到的传阅消息，适用于消息中心和配置的消息渠道。",
                                "MesssgeTypeConfigServiceImpl_2", "bos-wf-servicehelper");

                        for (int j = 0; j < langs.length; j++) {
                            final String langStr = langs[j].toString();
                            // Per-language row: its own generated key, the same fixed id, the
                            // locale string, and the name, channel name and description for that
                            // locale, each replaced by "" when empty.
                            final Object[] param_l = new Object[] { pkIds[j], 2001413935542051840L, langStr, WfUtils.isEmpty(nameLocaleString.getItem(langStr)) ? "" : nameLocaleString.getItem(langStr),WfUtils.isEmpty(channelName.getItem(langStr)) ? "" : channelName.getItem(langStr),
                                    WfUtils.isEmpty(descLocaleString.getItem(langStr)) ? "" : descLocaleString.getItem(langStr)};

                            paramsList_l.add(param_l);
                        }

                    }
            }
            if (insert && paramsList.size() > 0 ){
                //先删除已存在的传阅消息类型
                DeleteServiceHelper.delete("msg_type", new QFilter[]{new QFilter("id", "=", 2001413935542051840L)});
                final String insertSql = "insert into t_msg_type (fid,fnumber,fname,fcategory,fchannels,fmodifydate,fcreatedate,fchannelname,fispreinsdata,fdesc) values (?,?,?,?,?,?,?,?,?,?);";
                DB.executeBatch(DBRoute.workflow, insertSql, paramsList);
                final String insertSql_l = "insert into t_msg_type_l(fpkid ,fid ,flocaleid ,fname ,fchannelname, fdesc) values(?,?,?,?,?,?); ";
                DB.executeBatch(DBRoute.workflow, insertSql_l, paramsList_l);
                // The count covers base rows only; the localized rows are not included.
                result.setLog(String.format("Successfully repaired %s pieces of data", paramsList.size()));
            }
            return result;
        } catch (Exception e) {
            txHandle.markRollback();
            result.setSuccess(false);
            String info = e.getMessage();
            // A blank message falls back to the stack trace, so errorInfo carries more than the
            // fixed prefix.
            if (StringUtils.isBlank(info)) {
                info = Arrays.toString(e.getStackTrace());
            }
            result.setErrorInfo("MesssgeTypeConfigServiceImpl--- upgrade is error!" + info);
            return result;
        } finally {
            txHandle.close();
        }
    }

}
