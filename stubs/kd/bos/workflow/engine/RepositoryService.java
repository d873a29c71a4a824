// Stand-in for the workflow engine: process models (wf_model rows: id, entitynumber, name,
// elements, json, configs) and process definitions (wf_processdefinition rows: id, entitynumber,
// elements, or modelid naming the model whose elements they use).
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.model.generate.DiffElem;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.persistence.WfStore;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class RepositoryService {

    /**
     * The wf_model row with this id, or null.
     */
    public ModelEntity getModel(Long modelId) {
        Map<String, Object> row = WfStore.find("wf_model", modelId);
        return row == null ? null : new ModelEntity(row);
    }

    /**
     * Makes a model from {"entityNumber": .., "name": .., "nodes": [{"id", "name", "type", ..}]}
     * (a node without id gets "node_" and its position). When modelId names a model of the same
     * entity, that model is replaced and the nodes added, deleted or changed are listed; otherwise a
     * new model is made. Bad JSON, or JSON without entity or nodes, throws.
     */
    public ModelExtend generateAuditProcessByJSON(String json, Long modelId, Map<String, String> configs) {
        JSONObject input = WfUtils.isEmpty(json) ? null : JSON.parseObject(json);
        String entityNumber = input == null ? null : input.getString("entityNumber");
        JSONArray nodes = input == null ? null : input.getJSONArray("nodes");
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(nodes)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程JSON须有单据编码entityNumber和节点nodes。",
                "RepositoryService_1", "bos-wf-engine"));
        }
        List<Map<String, Object>> elements = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!(nodes.get(i) instanceof Map)) {
                throw new WFIllegalArgumentException(ResManager.loadKDString("第%s个节点不是JSON对象。", "RepositoryService_2",
                    "bos-wf-engine", i + 1));
            }
            Map<String, Object> element = new LinkedHashMap<>(nodes.getJSONObject(i));
            if (WfUtils.isEmpty(element.get("id"))) {
                element.put("id", "node_" + (i + 1));
            }
            elements.add(element);
        }
        Map<String, Object> row = WfStore.find("wf_model", modelId);
        List<DiffElem> diffs = new ArrayList<>();
        if (row != null && entityNumber.equals(row.get("entitynumber"))) {
            diffs = diff(elements(row), elements);
        } else {
            row = WfStore.insert("wf_model", new HashMap<String, Object>());
        }
        row.put("entitynumber", entityNumber);
        row.put("name", WfUtils.isEmpty(input.getString("name")) ? entityNumber : input.getString("name"));
        row.put("elements", elements);
        row.put("json", json);
        row.put("configs", configs == null ? new HashMap<String, String>() : new HashMap<>(configs));
        row.put("modifydate", new Date());
        return new ModelExtend(WfStore.toLong(row.get("id")), diffs);
    }

    private static List<DiffElem> diff(List<Map<String, Object>> before, List<Map<String, Object>> after) {
        Map<String, Map<String, Object>> old = new LinkedHashMap<>();
        for (Map<String, Object> element : before) {
            old.put(WfStore.str(element.get("id")), element);
        }
        List<DiffElem> diffs = new ArrayList<>();
        for (Map<String, Object> element : after) {
            FlowElement now = FlowElement.create(element);
            Map<String, Object> was = old.remove(now.getId());
            if (was == null || !was.equals(element)) {
                diffs.add(new DiffElem(now.getId(), now.getName(), was == null ? "add" : "modify"));
            }
        }
        for (Map<String, Object> element : old.values()) {
            FlowElement gone = FlowElement.create(element);
            diffs.add(new DiffElem(gone.getId(), gone.getName(), "delete"));
        }
        return diffs;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> elements(Map<String, Object> row) {
        Object elements = row == null ? null : row.get("elements");
        return elements instanceof List ? (List<Map<String, Object>>) elements : new ArrayList<Map<String, Object>>();
    }

    /**
     * The elements of the process definition (its own, else its model's); a wf_model id also
     * serves as a definition id.
     */
    public List<Map<String, Object>> getElements(Long processDefinitionId) {
        Map<String, Object> definition = WfStore.find("wf_processdefinition", processDefinitionId);
        if (definition == null) {
            return elements(WfStore.find("wf_model", processDefinitionId));
        }
        return definition.get("elements") != null ? elements(definition)
            : elements(WfStore.find("wf_model", definition.get("modelid")));
    }

    /**
     * The element with this id in the process definition, or null.
     */
    public FlowElement getFlowElement(Long processDefinitionId, String elementId) {
        for (Map<String, Object> element : getElements(processDefinitionId)) {
            if (elementId != null && elementId.equals(WfStore.str(element.get("id")))) {
                return FlowElement.create(element);
            }
        }
        return null;
    }
}
