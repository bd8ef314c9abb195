/*
 * Supplies the rows for the person-file list and chooses between the platform's default query and
 * a hand-built one. When the dev parameter hspm_ermanfilef7_openorder parses to true, getData
 * hands the call to the base provider. Otherwise it queries the entity directly with its own
 * ordering and copies each dataset row into a DynamicObject of the builder's return type. It then
 * loads the referenced base data and stores the collection on the query result as well as
 * returning it.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

public class ERManFileBaseListDataProvider extends ListDataProvider {

    private static final Log LOGGER = LogFactory.getLog(ERManFileBaseListDataProvider.class);
    private static final String HSPM_ERMANFILEF7_OPENORDER = "hspm_ermanfilef7_openorder";

    /**
     * Boolean.parseBoolean returns true only for the text true, in any letter case, so a missing
     * or null value gives false and getData takes the hand-built query path.
     */
    public boolean queryIsOpenorder() {
        // 获取数据库存的 配置
        String isOpenorderStr = IDevParamConfigService.getInstance()
                .queryBusinessValueByBusinessKey(HSPM_ERMANFILEF7_OPENORDER);
        LOGGER.info("getData,queryIsOpenorder=={}", isOpenorderStr);
        return Boolean.parseBoolean(isOpenorderStr);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        if (queryIsOpenorder()) {
            return super.getData(start, limit);
        }

        String orderBy = "sort,number";
        // The sort,number order applies only when the business value
        // hspm_ermanfile_opendefaultorder is exactly lowercase true; a value such as TRUE or a
        // missing key leaves an empty order string.
        boolean property = "true".equals(BusinessUtils.getBusinessValueByKey("hspm_ermanfile_opendefaultorder"));
        if (!property) {
            orderBy = "";
        }

        initContext(start, limit);
        QueryBuilder queryBuilder = getQueryBuilder();
        String selectFields = queryBuilder.getSelectFields();
        // start and limit go straight to the ORM query, so paging is done by the query and not by
        // trimming rows in memory.
        DataSet ds = ORM.create().queryDataSet("ERManFileBaseListDataProvider.getData", queryBuilder.getEntityName(), selectFields, queryBuilder.getFilters(), orderBy, start, limit);

        DynamicObjectType queryType = queryBuilder.getReturnEntityType();
        DynamicObjectCollection data = new DynamicObjectCollection(queryType, null);
        data.beginInit();
        RowMeta rowMeta = ds.getRowMeta();
        int rowCount = rowMeta.getFieldCount();
        while (ds.hasNext()) {
            Row row = ds.next();
            DynamicObject obj = new DynamicObject(queryType);
            for (int i = 0; i < rowCount; i++) {
                IDataEntityProperty property2 = queryType.getProperty(rowMeta.getField(i).getName());
                // A base-data column holds only the referenced id, so the value is written to the
                // reference-id property, and loadRefence fills in the full referenced objects
                // after the loop.
                if (property2 instanceof BasedataProp) {
                    property2 = ((BasedataProp) property2).getRefIdProp();
                }
                property2.setValueFast(obj, row.get(i));
            }
            data.add(obj);
        }
        // The dataset is closed once every row has been copied and before the references are
        // loaded.
        ds.close();
        data.endInit();

        BusinessDataReader.loadRefence(data.toArray(new DynamicObject[0]), queryType);
        getQueryResult().setCollection(data);
        return data;
    }

}
