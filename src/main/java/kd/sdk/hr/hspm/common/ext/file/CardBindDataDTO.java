/*
 * Bundles what an extension receives before a card binds its data: the form model and view, the
 * triggering event, plus the card's comparison settings, time map and query parameters.
 */
package kd.sdk.hr.hspm.common.ext.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;

/**
 * 卡片绑定数据前交给扩展的参数：模型、视图、事件、展示字段、卡片设置与查询参数，扩展可改动后三者
 */
public class CardBindDataDTO {

    /**
     * All references are final, so an extension adjusts compareVo, timeMap or queryDbVo by
     * changing those objects in place; the caller sees the changes because the same instances are
     * held, not copies.
     */
    private final IDataModel model;

    private final IFormView view;

    private final EventObject args;

    private final CardViewCompareVo compareVo;

    private final Map<String, Object> timeMap;

    private final QueryDbVo queryDbVo;

    public CardBindDataDTO(IDataModel model, IFormView view, EventObject args, CardViewCompareVo compareVo, Map<String, Object> timeMap,
                           QueryDbVo queryDbVo) {
        this.model = model;
        this.view = view;
        this.args = args;
        this.compareVo = compareVo;
        this.timeMap = timeMap;
        this.queryDbVo = queryDbVo;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }

    public EventObject getArgs() {
        return args;
    }

    public CardViewCompareVo getCompareVo() {
        return compareVo;
    }

    public Map<String, Object> getTimeMap() {
        return timeMap;
    }

    public QueryDbVo getQueryDbVo() {
        return queryDbVo;
    }
}
