package kd.swc.hcdm.formplugin;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 固定字段列表插件基类：子类给出的固定字段始终显示在列表中，用户的列设置隐藏不了它们。
 * Base of the lists whose fixed fields (getFixFieldList) always stay in the list, whatever the
 * user's column scheme hides.
 */
public abstract class HCDMBaseFixedFieldListPlugin extends AbstractListPlugin {

    /**
     * 列表的固定字段
     *
     * @return 字段标识
     */
    protected abstract List<String> getFixFieldList();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<String> fixFieldList = getFixFieldList();
        for (IListColumn column : args.getListColumns()) {
            if (fixFieldList.contains(column.getListFieldKey())) {
                column.setVisible(true);
            }
        }
    }
}
