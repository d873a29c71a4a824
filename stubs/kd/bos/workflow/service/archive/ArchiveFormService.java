// Stand-in for the workflow engine: whether a page shows the archive database.
package kd.bos.workflow.service.archive;

import kd.bos.form.IFormView;

public class ArchiveFormService {

    /**
     * The custom parameter of a page that shows the archive database ("true").
     */
    public static final String ARCHIVE_PARAM = "isArchiveDB";

    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    public boolean isArchiveDBInView(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam(ARCHIVE_PARAM);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
