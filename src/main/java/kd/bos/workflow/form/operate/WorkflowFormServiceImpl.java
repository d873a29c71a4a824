/*
 * Implements the workflow form service, which opens process flowcharts for a page id and turns
 * task-list filters and sort strings into SQL fragments. The filter builders map form field names
 * to table-aliased columns. They add business-mapped fields read from task entity metadata, can
 * widen subject filters to also test currentsubject, and pass the map to
 * BuildQfilterUtil.getFilterSql. Which column a key maps to depends on the query type and on
 * workflow configuration flags. Order-by conversion keeps only "field asc|desc" pairs whose field
 * is in the mapping.
 */
package kd.bos.workflow.form.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.persistence.separatestorage.FieldNameAliasMapper;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.taskcenter.plugin.util.BuildQfilterUtil;

public class WorkflowFormServiceImpl implements WorkflowFormService {

    public void viewFlowchart(Object billId, String entityNumber, String pageId, OpenStyle openStyle, Long procDefId) {

        // The parent view is looked up in the current session by page id; an unknown page id
        // throws.
        IFormView parent = SessionManager.getCurrent().getView(pageId);
        if (parent == null) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("pageId错误", "WorkflowServiceImpl_41", "bos-wf-engine"));
        }
        // Either a non-empty bill id or a non-zero process definition id is required, and both
        // values are passed on to the flowchart.
        if (ObjectUtils.isEmpty(billId) && (procDefId == null || procDefId.longValue() == 0)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("单据id和流程定义id不可同时为空",
                    "WorkflowServiceImpl_42", "bos-wf-engine"));
        }
        AbstractViewFlowchart viewFlowchart = new AbstractViewFlowchart();
        viewFlowchart.setBillId(billId);
        viewFlowchart.setEntityName(entityNumber);
        viewFlowchart.showFlowchart(parent, openStyle, procDefId);
    }

    @Override
    public void viewFlowchartWithProcInstId(String pageId, OpenStyle openStyle, Long procInstId) {
        IFormView parent = SessionManager.getCurrent().getView(pageId);
        if (parent == null) {
            throw new WFIllegalArgumentException(
                    ResManager.loadKDString("pageId错误", "WorkflowServiceImpl_41", "bos-wf-engine"));
        }
        // A null or zero instance id produces a tip and returns, whereas a bad page id throws.
        if (procInstId == null || procInstId.longValue() == 0) {
            parent.showTipNotification(ResManager.loadKDString("流程实例id为空，无法查看流程图。",
                    "WorkflowFormServiceImpl_1", "bos-wf-engine"));
            return;
        }
        AbstractViewFlowchart viewFlowchart = new AbstractViewFlowchart();
        viewFlowchart.viewFlowchartWithProcInstId(parent, openStyle, procInstId);
    }

    public Map<String, List<Object>> buildToHandleFilter(String queryType, String parentFormId, List<QFilter> filters,
                                                         boolean isNeedsendername, boolean isFromCount) {
        // An empty filter list returns an immutable empty map without building the field mapping.
        if (filters.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> formFieldMapSQLFiled = new HashMap<>(20);
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
        // For the message-center to-handle list, createdate is re-put to read from alias c; a
        // later put on the same key replaces the earlier one.
        if ("wf_msg_center".equals(parentFormId) && "toHandle".equals(queryType)) {
            formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
        }
        formFieldMapSQLFiled.put("billno", "a.fbillno");
        formFieldMapSQLFiled.put("biztraceno", "a.FBIZTRACENO");
        formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
        formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
        formFieldMapSQLFiled.put("name", "b.fname");
        formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
        formFieldMapSQLFiled.put("participantname", "b.fparticipantname");
        formFieldMapSQLFiled.put("active", "a.FISACTIVE");
        formFieldMapSQLFiled.put("groupnumber", "a.fgroupnumber");
        formFieldMapSQLFiled.put("priority", "c.fpriority");
        formFieldMapSQLFiled.put("prioritynumber", "c.fpriority");
        formFieldMapSQLFiled.put("orgunitid", "a.forgunitid");
        // 如果开启了姓名显示格式，需要用开启姓名显示格式的sql语句查询字段
        if (WfConfigurationUtil.isDisplaySetting() && isNeedsendername) {
            formFieldMapSQLFiled.put("startname", "b.fstartnameformat");
            if ("transferToHandle".equals(queryType)) {
                formFieldMapSQLFiled.put("sendername", "c.fassigneeformat");
            } else {
                formFieldMapSQLFiled.put("sendername", "b.fsendernameformat");
            }
        } else {
            if (isNeedsendername) {
                formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
                if ("transferToHandle".equals(queryType)) {
                    formFieldMapSQLFiled.put("sendername", "c.fassignee");
                } else {
                    formFieldMapSQLFiled.put("sendername", "b.fsendername");
                }

            } else {
                formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
                formFieldMapSQLFiled.put("sendername", "b.fsendername");
            }
        }
        formFieldMapSQLFiled.put("suspensionstate", "a.fsuspensionstate");

        // groupnumber.id maps to the same column as groupnumber, so filters on either key resolve
        // to the same column.
        formFieldMapSQLFiled.put("groupnumber.id", "a.fgroupnumber");

        // The business-mapped fields of wf_task are added after the fixed keys, so a same-named
        // metadata field overrides them.
        formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", "a", "d", "b"));
        // 统计待办数量，不需要按单据标题过滤
        List<QFilter> afterDealFilters = filters;
        // Count and delegate queries skip subject rewriting and the currentsubject column. Other
        // queries map currentsubject to alias cl and rewrite subject filters, which changes the
        // caller's QFilter objects in place.
        if (!isFromCount && !"delegateToHandle".equals(queryType)) {
            formFieldMapSQLFiled.put("currentsubject", "cl.fcurrentsubject");
            // 处理单据标题查询条件
            afterDealFilters = dealQfiltersBeforeReplace(filters);
        }
        return BuildQfilterUtil.getFilterSql(afterDealFilters, formFieldMapSQLFiled, Boolean.FALSE);
    }

    public Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters,
                                                            boolean isFromCount) {
        Map<String, String> formFieldMapSQLFiled = new HashMap<>(32);
        formFieldMapSQLFiled.put("id", "a.fid");
        formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
        formFieldMapSQLFiled.put("endtime", "a.fendtime");
        formFieldMapSQLFiled.put("billno", "a.fbillno");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
        formFieldMapSQLFiled.put("name", "b.fname");
        formFieldMapSQLFiled.put("entityname", "b.FENTITYNAME");
        formFieldMapSQLFiled.put("handlestate", "a.fhandlestate");
        // 如果开启了姓名显示格式，需要用开启姓名显示格式的sql语句查询字段
        if (WfConfigurationUtil.isDisplaySetting()) {
            formFieldMapSQLFiled.put("startname", "b.fstartnameformat");
            formFieldMapSQLFiled.put("sendername", "b.fsendernameformat");
        } else {
            formFieldMapSQLFiled.put("startname", "b.FSTARTNAME");
            formFieldMapSQLFiled.put("sendername", "b.fsendername");
        }
        // transferHandled re-puts createdate and sendername after the display-format choice, so
        // for this type the sender never uses the formatted column.
        if ("transferHandled".equals(queryType)) {
            formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
            formFieldMapSQLFiled.put("sendername", "b.fassignee");
        }
        formFieldMapSQLFiled.put("presentassignee", "a.fpresentassignee");

        // When both single-table history flags are on, subject, name, id and endtime switch to
        // other columns and business fields come from wf_hicomment. Otherwise subject and name are
        // re-put to their earlier values and business fields come from wf_hitaskinst.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            formFieldMapSQLFiled.put("subject", "b.fcurrentsubject");
            formFieldMapSQLFiled.put("name", "b.factivityname");
            formFieldMapSQLFiled.put("id", "a.ftaskid");
            formFieldMapSQLFiled.put("endtime", "a.ftime");
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hicomment", "a", "f", "b"));
        } else {
            formFieldMapSQLFiled.put("subject", "b.FSUBJECT");
            formFieldMapSQLFiled.put("name", "b.fname");
            formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_hitaskinst", "a", "f", "b"));
        }

        // 统计数量时，不需要按单据标题过滤
        List<QFilter> afterDealFilters = filters;
        // The currentsubject column follows the same flag pair: alias b in single-table mode,
        // alias e otherwise.
        if (!isFromCount) {
            if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
                formFieldMapSQLFiled.put("currentsubject", "b.fcurrentsubject");
            } else {
                formFieldMapSQLFiled.put("currentsubject", "e.fcurrentsubject");
            }
            // 处理单据标题查询条件
            afterDealFilters = dealQfiltersBeforeReplace(filters);
        }
        return BuildQfilterUtil.getFilterSql(afterDealFilters, formFieldMapSQLFiled, Boolean.FALSE);
    }

    public String buildOrderByToSql(String queryType, String orderBy) {
        // 将排序字段替换为SQL字段
        if (WfUtils.isEmpty(orderBy)) {
            return orderBy;
        }
        if ("handled".equals(queryType)) {
            return getHandledOrderByStr(orderBy);
        } else if ("toHandle".equals(queryType) || "transferToHandle".equals(queryType)
                || "delegateToHandle".equals(queryType)) {
            return getToHandleOrderByStr(queryType, orderBy);
        }
        return "";
    }

    private String getToHandleOrderByStr(String queryType, String orderBy) {
        Map<String, String> formFieldMapSQLFiled = new HashMap<>();
        formFieldMapSQLFiled.put("id", "a.fid");
        // Only toHandle takes createdate from alias c; transferToHandle and delegateToHandle use
        // alias a.
        if ("toHandle".equals(queryType)) {
            formFieldMapSQLFiled.put("createdate", "c.fcreatedate");
        } else {
            formFieldMapSQLFiled.put("createdate", "a.fcreatedate");
        }
        formFieldMapSQLFiled.put("billno", "a.fbillno");
        // Several keys map to unqualified names instead of aliased columns, so those names must
        // exist in the query that receives this order-by.
        formFieldMapSQLFiled.put("subject", "subject");
        formFieldMapSQLFiled.put("entityname", "entityname");
        formFieldMapSQLFiled.put("entitynumber", "a.FENTITYNUMBER");
        formFieldMapSQLFiled.put("handlestate", "a.Fhandlestate");
        formFieldMapSQLFiled.put("startname", "startname");
        formFieldMapSQLFiled.put("name", "name");
        formFieldMapSQLFiled.put("processinstanceid", "a.fprocinstid");
        formFieldMapSQLFiled.put("participantname", "participantname");
        formFieldMapSQLFiled.put("sendername", "sendername");
        formFieldMapSQLFiled.put("delegatetime", "p.fcreatedate");

        formFieldMapSQLFiled.putAll(getTaskBusinessSelectFields("wf_task", "a", "d", "b"));
        // Worked example for toHandle with "createdate desc,foo asc". "createdate desc" becomes
        // "c.fcreatedate desc", while foo is not mapped and is dropped. The builder then holds "
        // c.fcreatedate desc,", and the substring strips the trailing comma. Because parts split
        // on single spaces, "a asc, b desc" drops the second part: " b desc" yields three pieces.
        String[] sqlFiledArray = orderBy.split(",");
        StringBuilder resultSB = new StringBuilder(" ");
        for (int i = 0; i < sqlFiledArray.length; i++) {
            String[] os = sqlFiledArray[i].split(" ");
            // 排序方向只接受 asc/desc，避免拼入任意SQL
            if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))
                && formFieldMapSQLFiled.containsKey(os[0])) {
                String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
                resultSB.append(ob).append(',');
            }
        }
        // If no pair matched, the builder holds only the leading space and the substring returns
        // an empty string.
        return resultSB.substring(0, resultSB.length() - 1);
    }

    private String getHandledOrderByStr(String orderBy) {
        if (WfUtils.isEmpty(orderBy)) {
            return orderBy;
        }
        // Same filtering as the to-handle variant, but the allowed keys and their columns come
        // from the alias map for "handled".
        Map<String, String> formFieldMapSQLFiled = FieldNameAliasMapper.getFieldNameAliasMap("handled");
        String[] sqlFiledArray = orderBy.split(",");
        StringBuilder resultSB = new StringBuilder(" ");
        for (int i = 0; i < sqlFiledArray.length; i++) {
            String[] os = sqlFiledArray[i].split(" ");
            // 排序方向只接受 asc/desc，避免拼入任意SQL
            if (os.length == 2 && ("asc".equalsIgnoreCase(os[1]) || "desc".equalsIgnoreCase(os[1]))
                && formFieldMapSQLFiled.containsKey(os[0])) {
                String ob = formFieldMapSQLFiled.get(os[0]) + " " + os[1];
                resultSB.append(ob).append(',');
            }
        }
        return resultSB.substring(0, resultSB.length() - 1);
    }

    /**
     * Collects fields of the given task entity flagged as business mapping fields, or as extension
     * fields when configuration allows them. Each field key is mapped to alias.column. The alias
     * is tableAlias by default, mulAlias for multi-language text, and tableGroupAlias when the
     * field has a table group. The group check runs last and wins, so a multi-language field in a
     * table group gets tableGroupAlias.
     */
    private Map<String, String> getTaskBusinessSelectFields(String entityNumber, String tableAlias,
                                                            String tableGroupAlias, String mulAlias) {
        Map<String, String> map = new HashMap<>();
        // An empty entity number yields an empty map.
        if (WfUtils.isNotEmpty(entityNumber)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                // 将带有业务信息标记的字段放到查询字段中
                if (TaskExtendFieldUtil.isBusinessMappingField(entry.getValue())
                    || (allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue()))) {
                    IDataEntityProperty property = entry.getValue();
                    String alias = tableAlias;
                    if (entry.getValue() instanceof MuliLangTextProp) {
                        alias = mulAlias;
                    }
                    if (entry.getValue().getTableGroup() != null) {
                        alias = tableGroupAlias;
                    }
                    // A null alias leaves the bare column alias with no table prefix.
                    String field = alias != null ? alias + "." + property.getAlias() : property.getAlias();
                    map.put(entry.getKey(), field);
                }
            }
        }
        return map;
    }

    /**
     * 处理过滤项
     */
    private List<QFilter> dealQfiltersBeforeReplace(List<QFilter> filters) {
        // Mutates the given filters in place and returns the same list, so callers and the
        // original list see the widened conditions.
        for (int i = 0; i < filters.size(); i++) {
            QFilter f = filters.get(i);
            // 处理主题模糊字符串
            if (f.getCP().equals("ftlike") && StringUtils.isNotBlank(f.getValue())
                && f.getValue().toString().contains("#")) {
                Pattern pattern = Pattern.compile("subject");
                Matcher matcher = pattern.matcher((String)f.getValue());
                String value = matcher.replaceFirst("subject,currentsubject");
                f.__setValue(value);
            }
            // 只处理单据标题的过滤
            if (!"subject".equalsIgnoreCase(f.getProperty())) {
                continue;
            }

            // 创建 currentsubject 的过滤器，使用相同的比较符和值
            QFilter currentSubjectFilter = new QFilter("currentsubject", f.getCP(), f.getValue());

            // 如果原始过滤器有嵌套条件，也需要复制这些条件到新过滤器中
            List<QFilterNest> nests = f.getNests(false);
            // Each nested condition is copied with its comparison and value, but always against
            // currentsubject, keeping its and/or link.
            if (nests != null && !nests.isEmpty()) {
                for (int j = 0; j < nests.size(); j++) {
                    QFilterNest q = nests.get(j);
                    QFilter nestFilter = q.getFilter();
                    if (q.isAnd()) {
                        // 使用 and 条件
                        currentSubjectFilter.and(new QFilter("currentsubject", nestFilter.getCP(), nestFilter.getValue()));
                    } else {
                        // 使用 or 条件
                        currentSubjectFilter.or(new QFilter("currentsubject", nestFilter.getCP(), nestFilter.getValue()));
                    }
                }
            }

            // 判断使用 "and" 还是 "or" 连接新的过滤器
            if (f.getValue() instanceof QEmptyValue || f.getCP().equals("not like") || f.getCP().equals("<>")) {
                f.and(currentSubjectFilter);
            } else {
                f.or(currentSubjectFilter);
            }
        }

        return filters;
    }
}
