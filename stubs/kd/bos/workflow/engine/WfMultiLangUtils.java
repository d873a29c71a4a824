// Stand-in for the workflow engine: multi-language values.
package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class WfMultiLangUtils {

    /**
     * A locale string from a language-to-text map ({"zh_CN": "..."}); empty for null.
     */
    public static LocaleString getMultiLangValue(Map<String, ?> map) {
        return LocaleString.fromMap(map);
    }
}
