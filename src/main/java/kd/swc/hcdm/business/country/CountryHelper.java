/*
 * Used by form plugins when selecting data. It reads the country on the current bill and, if the
 * country is missing or disabled, optionally shows a tip and returns true so the caller can
 * cancel. Otherwise it appends a country filter to the caller's list and returns false.
 */
package kd.swc.hcdm.business.country;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 国家/地区范围：按单据的国家/地区过滤可选数据
 */
public final class CountryHelper {

    private CountryHelper() {
    }

    /**
     * 单据未填或已禁用国家/地区时提示并返回 true；否则加入按国家/地区过滤的条件
     *
     * @param plugin       页面插件，国家/地区取其单据的 country
     * @param property     被选择的字段（选择字段数据时），可为 null
     * @param entityNumber 被选择的实体（选择列表数据时），可为 null
     * @param filters      加入过滤条件
     * @param showTip      是否提示
     * @return 国家/地区无效时为 true
     */
    public static boolean checkInvalidAndSetFilter(AbstractFormPlugin plugin, IDataEntityProperty property,
        String entityNumber, List<QFilter> filters, boolean showTip) {
        DynamicObject country = plugin.getModel().getDataEntity().getDynamicObject("country");
        String message = null;
        if (country == null) {
            message = ResManager.loadKDString("请先填写基本信息中的“国家/地区”。", "CountryHelper_0", "swc-hcdm-business");
        } else if (!"1".equals(country.getString("enable"))) {
            message = String.format(Locale.ROOT, ResManager.loadKDString("国家/地区“%1$s”已禁用。", "CountryHelper_1",
                "swc-hcdm-business"), country.getString("name"));
        }
        // When the country is invalid, no filter is added. With showTip false, the method returns
        // true without any message.
        if (message != null) {
            if (showTip) {
                plugin.getView().showTipNotification(message);
            }
            return true;
        }
        filters.add(new QFilter("country.id", "=", country.getLong("id")));
        return false;
    }
}
