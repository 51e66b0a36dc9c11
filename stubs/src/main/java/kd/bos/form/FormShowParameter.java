// Stand-in for the platform's form show parameter: a plain object keeping the form id, custom params and open style; toString gives them as JSON.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    protected Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        m.put("showType", openStyle.getShowType() == null ? null : openStyle.getShowType().name());
        m.put("customParams", customParams);
        return m;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(describe());
    }
}
