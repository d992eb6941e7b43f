/*
 * Drives the template editor plugin through the host runner with scripted commands and checks the
 * printed lines. The checks cover variable labels, the switch between {caption} in the editor and
 * {key} in stored content, saving, view mode disabling the editors, and the setup of the two
 * pickers.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

public class AdjConfirmTplEditTest {

    private static final String OPEN = "open hcdm_adjconfirmtpl "
        + "kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmTplEdit pkid=11";

    /**
     * Runner.run resolves "data seed.json" against the given resource directory and returns every
     * output line in order.
     */
    private static List<String> run(String... commands) throws Exception {
        return Runner.run(Arrays.asList(commands), new File("src/test/resources/adjconfirm"));
    }

    /** Variables become labels; the editor shows {caption}, the content keeps {key}. */
    @Test
    public void variablesAreLabelsAndPlaceholdersTranslate() throws Exception {
        // The custom event carries URL-encoded editor text; the last assertion shows its {caption}
        // placeholder stored in {key} form.
        List<String> out = run("data seed.json", OPEN, "click empname", "item bar_save", "print content",
            "custom %E4%BD%A0%E5%A5%BD%7B%E5%A4%87%E6%B3%A8%7D", "print content");
        // Index 2 depends on how many lines the data and open commands print first.
        assertTrue(out.get(2).startsWith("controls varflexpanelap: "));
        assertTrue(out.get(2).contains("\"key\":\"empname\"") && out.get(2).contains("\"text\":\"【姓名】\""));
        assertTrue(out.contains("text richtexteditorap: 尊敬的{姓名}：{备注}"));
        assertTrue(out.contains("text richtexteditorap: 尊敬的{姓名}：{备注}{姓名}"));
        assertTrue(out.contains("saved: hcdm_adjconfirmtpl id=11"));
        assertTrue(out.contains("content=尊敬的{empname}：{remark}{empname}"));
        assertEquals("content=你好{remark}", out.get(out.size() - 1));

        // status=VIEW reopens record 11 read-only, and the final output must disable both editing
        // controls.
        out = run("data seed.json", OPEN + " status=VIEW");
        assertEquals("enable false: varflexpanelap,richtexteditorap", out.get(out.size() - 1));
    }

    /** The country picker gets its caption, the message-template picker its entity filter. */
    @Test
    public void pickersAreLimited() throws Exception {
        List<String> out = run("data seed.json", OPEN, "f7 country", "f7 msgtemplate");
        assertTrue(out.contains("f7 country: bd_country caption=国家/地区 filters=[]"));
        assertTrue(out.contains(
            "f7 msgtemplate: msg_template caption=null filters=[msgentity in [hcdm_adjconfirmtpl, hcdm_adjconfirmperson]]"));
    }
}
