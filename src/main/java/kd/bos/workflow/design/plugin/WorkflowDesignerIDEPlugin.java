package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 流程设计器页面插件.
 * Keeps in the page cache the bill of the model the page was opened with ("entityNumber", from
 * the model named by the "id" custom parameter) and the node settings the client has changed,
 * per element type.
 */
public class WorkflowDesignerIDEPlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {

    private static final String ENTITYNUMBER = "entityNumber";
    // 节点配置缓存key前缀，后接元素类型，如 nodeConfig_Diagram
    private static final String NODECONFIG = "nodeConfig_";

    @Override
    public void afterCreateNewData(EventObject e) {
        // A missing or non-numeric id opens an empty designer with no bill in the cache.
        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        Long modelId = null;
        try {
            modelId = WfUtils.isEmpty(id) ? null : Long.valueOf(id.trim());
        } catch (NumberFormatException ignore) {
            // 非数字id按新建处理
        }
        ModelEntity model = modelId == null ? null : getRepositoryService().getModel(modelId);
        if (model == null || WfUtils.isEmpty(model.getEntityNumber())) {
            return;
        }
        getPageCache().put(ENTITYNUMBER, model.getEntityNumber());
    }

    /**
     * Drops the cached settings of every node of this element type, e.g. "Diagram".
     */
    public void clearNodeConfigPageCache(String type) {
        getPageCache().remove(NODECONFIG + type);
    }

    /**
     * Keeps the settings the client changed on one node; an empty map empties that node's cache.
     */
    public void change(String type, String nodeId, Map<String, Object> properties) {
        String cached = getPageCache().get(NODECONFIG + type);
        JSONObject configs = WfUtils.isEmpty(cached) ? new JSONObject() : JSON.parseObject(cached);
        configs.put(nodeId, properties == null ? new HashMap<String, Object>() : properties);
        getPageCache().put(NODECONFIG + type, configs.toJSONString());
    }
}
