// Stand-in for the workflow engine: the SQL columns behind the fields of a task list query.
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfConfigurationUtil;

public class FieldNameAliasMapper {

    /**
     * Field to column for the "handled" query (a: handled task, b: its texts; in single-table mode
     * a: the comment, b: its texts); empty for other queries.
     */
    public static Map<String, String> getFieldNameAliasMap(String queryType) {
        Map<String, String> map = new HashMap<>();
        if (!"handled".equals(queryType)) {
            return map;
        }
        boolean singleTable = WfConfigurationUtil.isHiTaskSingleTableQuery()
            && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete();
        map.put("id", singleTable ? "a.ftaskid" : "a.fid");
        map.put("createdate", "a.fcreatedate");
        map.put("endtime", singleTable ? "a.ftime" : "a.fendtime");
        map.put("billno", "a.fbillno");
        map.put("entitynumber", "a.fentitynumber");
        map.put("handlestate", "a.fhandlestate");
        map.put("presentassignee", "a.fpresentassignee");
        map.put("subject", singleTable ? "b.fcurrentsubject" : "b.fsubject");
        map.put("name", singleTable ? "b.factivityname" : "b.fname");
        map.put("entityname", "b.fentityname");
        map.put("startname", WfConfigurationUtil.isDisplaySetting() ? "b.fstartnameformat" : "b.fstartname");
        map.put("sendername", WfConfigurationUtil.isDisplaySetting() ? "b.fsendernameformat" : "b.fsendername");
        return map;
    }
}
