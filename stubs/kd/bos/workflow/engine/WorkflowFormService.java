// Stand-in for the workflow engine: the form service that the project implements
// (WorkflowFormServiceImpl), found through java.util.ServiceLoader.
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;

public interface WorkflowFormService {

    void viewFlowchart(Object billId, String entityNumber, String pageId, OpenStyle openStyle, Long procDefId);

    void viewFlowchartWithProcInstId(String pageId, OpenStyle openStyle, Long procInstId);

    Map<String, List<Object>> buildToHandleFilter(String queryType, String parentFormId, List<QFilter> filters,
        boolean isNeedsendername, boolean isFromCount);

    Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters, boolean isFromCount);

    String buildOrderByToSql(String queryType, String orderBy);
}
