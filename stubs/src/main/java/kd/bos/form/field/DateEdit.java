/*
 * Stand-in of the platform's date field editor: prints the tips added to it.
 */
package kd.bos.form.field;

import com.alibaba.fastjson.JSON;

import host.Out;
import kd.bos.entity.Tips;

public class DateEdit extends FieldEdit {

    public void addTips(Tips tips) {
        Out.print("tips " + getKey() + ": " + JSON.toJSONString(tips.getContent().getLocaleValue()));
    }
}
