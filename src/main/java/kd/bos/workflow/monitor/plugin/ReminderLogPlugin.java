/*
 * Loads the operation-log records that match the business key, owner id and type passed in as
 * custom form parameters, and copies each record into one row of the entry grid when the form's
 * data is created. The OK button closes the view.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 按业务标识、用户和类型展示操作日志
 */
public class ReminderLogPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";
    private static final String WF_OPERATIONLOG = "wf_operationlog";
    private static final String USERID = "userId";
    private static final String REMINDERENTITY = "entryentity";
    /**
     * Fields read from each log record; nopinion is loaded next to opinion so the grid can show it
     * in place of opinion.
     */
    private static final String SELECTPROPERTIES = "owner,createdate,opinion,assignee,nopinion";

    @Override
    public void initialize() {
        super.initialize();
        // Registers both buttons so that click receives their events.
        this.addClickListeners(BTNOK,BTNCANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The three filter values come straight from the custom parameters, and each filter is an
        // equality test.
        QFilter f1 = new QFilter("businesskey","=",customParams.get("businesskey"));
        QFilter f2 = new QFilter("ownerid","=",customParams.get(USERID));
        QFilter f3 = new QFilter("type","=",customParams.get("type"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_OPERATIONLOG,
                SELECTPROPERTIES,new QFilter[]{f1,f2,f3});
        // When nothing matches, no rows are created and the grid stays empty.
        if (dynamicObjects != null && dynamicObjects.length > 0){
            // All rows are created in one batch before any values are set, so row i of the grid
            // holds the values of record i.
            this.getModel().batchCreateNewEntryRow(REMINDERENTITY,dynamicObjects.length);
            for (int i = 0;i < dynamicObjects.length;i++){
                String owner = dynamicObjects[i].getString("owner");
                Date createDate = dynamicObjects[i].getDate("createdate");
                String opinion = dynamicObjects[i].getString("opinion");
                String nOpinion = dynamicObjects[i].getString("nopinion");
                String assignee = dynamicObjects[i].getString("assignee");
                this.getModel().setValue("owner",owner,i);
                this.getModel().setValue("createdate",createDate,i);
                // A non-empty nopinion takes the place of opinion: with nopinion empty and opinion
                // "agree", the row shows "agree".
                this.getModel().setValue("opinion",WfUtils.isEmpty(nOpinion) ? opinion : nOpinion,i);
                this.getModel().setValue("assignee",assignee,i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control decides what happens, and only btnok is acted on here.
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTNOK)){
            this.getView().close();
        }
    }
}
