// Stand-in for the workflow engine: the storage key ("entity#id") that queries of the current
// thread read, set for a page's rows and removed after.
package kd.bos.workflow.service.separatestorage;

import kd.bos.form.IFormView;

public class SeparateStorageFormService {

    private static final ThreadLocal<String> KEY = new ThreadLocal<>();

    public static SeparateStorageFormService create() {
        return new SeparateStorageFormService();
    }

    public void injectSeparateStorageKey(IFormView view, String entityNumber, Long id) {
        KEY.set(entityNumber + "#" + id);
    }

    public void removeSeparateStorageKey() {
        KEY.remove();
    }
}
