/* Stand-in of the host platform, for running the module here. */
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** A column of chart data: its entity, key, name and type number. */
public class Field {
    private String entity;
    private String key;
    private LocaleString name;
    private int fieldType;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
