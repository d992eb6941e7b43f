package kd.swc.hcdm.business.salaryadjfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** The re-effect of files (donothing_effect of the file list), behind its licence check. */
public class AdjFileAgainEffectOpPluginTest {

    /** A disabled file is audited again from the start date, until further notice; others stay. */
    @Test
    public void disabledFileEffectiveAgain() throws Exception {
        Runner.run(Arrays.asList("data list.json"), new File("src/test/resources/adjfile"));
        DynamicObject disabled = Store.find("hcdm_adjfileinfo", 4);
        DynamicObject temp = Store.find("hcdm_adjfileinfo", 3);
        AdjFileAgainEffectOpPlugin.againEffect(new DynamicObject[] {disabled, temp},
            SWCDateTimeUtils.parseDate("2024-10-01", "yyyy-MM-dd"));
        assertEquals("C", disabled.getString("status"));
        assertEquals("2024-10-01", SWCDateTimeUtils.formatDate(disabled.getDate("bsed")));
        assertEquals(SWCDateTimeUtils.getMaxBsled(), disabled.getDate("bsled"));
        assertEquals("A", temp.getString("status"));
        assertEquals("2024-02-01", SWCDateTimeUtils.formatDate(temp.getDate("bsed")));
    }
}
