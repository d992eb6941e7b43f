/*
 * Stand-in of the platform's label control (its tips are printed too): clickable, prints each text change.
 */
package kd.bos.form.control;

import host.Out;
import kd.bos.entity.Tips;
import com.alibaba.fastjson.JSON;

public class Label extends Control {

    public void setText(String text) {
        Out.print("text " + getKey() + ": " + text);
    }

    public void addTips(Tips tips) {
        Out.print("tips " + getKey() + ": " + JSON.toJSONString(tips.getContent().getLocaleValue()));
    }
}
