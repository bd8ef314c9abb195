/*
 * Loads the training records of one person from hrpi_emptrainfile into the card view, ordered by
 * start date, end date and creation time, all descending. Unlike the employment cards it keys on
 * the person custom parameter rather than the employee. Records open in a dialog, and
 * customChangeLabelStyle colours text labels, giving traintype its own colours.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.AfterCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.common.vo.TextColorVo;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractCardDrawEdit;

public class EmpTrainFileCardPlugin extends AbstractCardDrawEdit {

	private static final Log logger = LogFactory.getLog(EmpTrainFileCardPlugin.class);

	@Override
	protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
		//封装基础信息
		PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
		Long personId = HRJSONUtils
				.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("person"));
		// A missing or zero person id returns before any query or extension point runs.
		if (null == personId || personId == 0) {
			return preBindDataVo;
		}
		CardViewCompareVo cardViewCompareVo = (new CardViewCompareVo("name", "traintype",
				"startdate,enddate,organizer,"
						+ "trainmode,period,classhour,trainlength,trainingcertificate,certificateno,description"));
		//从数据库规整数据。
		QFilter[] conFilter = {new QFilter("person", "=", personId)};
		//对初始字段进行转化
		List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), cardViewCompareVo));
		// The query is built with the first field list before childPointModify, then its fields
		// are replaced by a list recomputed afterwards, so the load uses the second list.
		QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_emptrainfile",
				"startdate desc,enddate desc,createtime desc");
		childPointModify(new CardBindDataDTO(getModel(), getView(), args, cardViewCompareVo, getTimeMap(), queryDbVo));
		List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), cardViewCompareVo));
		queryDbVo.setFields(extFields);
		//从数据库中获取数据，并且进行关联赋值数据。
		queryAndAssDataFromDb(queryDbVo);

		// 特殊类型字段的处理
		this.defineSpecial(
				new DefineSpecialVo(false, null, null, "shamedit_", "shamdel_"));
		return preBindDataVo;
	}


	/**
	 * 特殊类型数据的返回
	 * 设置以弹窗方式查看
	 *
	 * @param dsVo defineSpecialVo
	 */

	@Override
	protected Map<String, Object> defineSpecial(DefineSpecialVo dsVo) {
		Map<String, Object> defineMap = super.defineSpecial(dsVo);
		defineMap.put("viewshowdialog", "1");
		return defineMap;
	}

	/**
	 * Runs for each created label; labels that are not of text type keep their default style.
	 */
	@Override
	protected void customChangeLabelStyle(AfterCreatVo afterCreatVo) {
		//设置文本标签颜色，培训类型单独着色
		String labType = afterCreatVo.getLabType();
		Style style = afterCreatVo.getStyle();
		LabelAp fieldAp = afterCreatVo.getFieldAp();
		Map<String, Object> filedMap = afterCreatVo.getFiledMap();
		Map<String, String> colorMap = new HashMap<>(16);
		// traintype gets fixed foreground and background colours; every other text label is passed
		// with null colours. Each text label goes through setLabelColorStyle with a 100px value in
		// TextColorVo.
		if ("text".equals(labType)) {
			String field = (String) filedMap.get("number");
			if ("traintype".equals(field)) {
				colorMap.put("forColor", "#1BA854");
				colorMap.put("backColor", "rgba(242,255,245,0.1)");
			}
			setLabelColorStyle(
					new TextColorVo(style, fieldAp, colorMap.get("forColor"), colorMap.get("backColor")
							, "100px"));
		}
	}

}
