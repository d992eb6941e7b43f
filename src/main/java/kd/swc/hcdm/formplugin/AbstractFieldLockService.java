package kd.swc.hcdm.formplugin;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 明细字段锁定服务：按业务规则设置各行字段是否可编辑。beginInit 到 endInit 之间（如清空字段时）的锁定请求先记下，在
 * endInit 时一并执行。
 */
public abstract class AbstractFieldLockService {

    private final IFormView view;

    private boolean init;

    private final Set<Integer> deferredRows = new LinkedHashSet<>();

    public AbstractFieldLockService(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * 锁定行的字段；初始化期间只记下行
     *
     * @param rowIdx 行
     */
    public void bizLock(int[] rowIdx) {
        if (init) {
            for (int row : rowIdx) {
                deferredRows.add(row);
            }
            return;
        }
        doBizLock(rowIdx);
    }

    public void beginInit() {
        init = true;
    }

    /**
     * 结束初始化并锁定行
     *
     * @param itemCleared 行的定调薪项目已被清空：初始化期间记下的锁定请求作废，只锁定 rowIdx
     * @param rowIdx      行
     */
    public void endInit(boolean itemCleared, int[] rowIdx) {
        init = false;
        Set<Integer> rows = new LinkedHashSet<>(itemCleared ? new LinkedHashSet<>() : deferredRows);
        for (int row : rowIdx) {
            rows.add(row);
        }
        deferredRows.clear();
        doBizLock(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * @param rowIdx 行
     */
    protected abstract void doBizLock(int[] rowIdx);
}
