package kd.swc.hcdm.formplugin.decadjrecordrevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/** The revision-record list (DecAdjRevisionRecordListPlugin on hcdm_revisionrecord), as user 1001 (organisation 10). */
public class DecAdjRevisionRecordListPluginTest {

    private static List<String> list(String params) throws Exception {
        return Runner.run(Arrays.asList("data seed.json", "user 1001", "list hcdm_revisionrecord "
            + DecAdjRevisionRecordListPlugin.class.getName() + params), new File("src/test/resources/decadjrecordrevision"));
    }

    /** Opened with file ids, the file-number filter holds their numbers. */
    @Test
    public void fileIdsFillNumberFilter() throws Exception {
        assertTrue(list(" adjFileIdList=[1011]").contains("filter salaryadjfile.number: [F1001, F1011] default [F1011]"));
        assertTrue(list("").contains("filter salaryadjfile.number: [F1001, F1011]"));
    }

    /** Only records of files in the permitted organisation are listed. */
    @Test
    public void onlyPermittedOrganisation() throws Exception {
        List<String> out = list(" adjFileIdList=[1001,1011]");
        int at = out.indexOf("list hcdm_revisionrecord: 2 rows");
        assertTrue(out.get(at + 1).startsWith("row 0: id=801 salaryadjfile=1001 "));
        assertTrue(out.get(at + 2).startsWith("row 1: id=803 salaryadjfile=1001 "));
        assertEquals(at + 3, out.size());
    }

    /** Each row shows the names of its own ranges before and after the revision. */
    @Test
    public void rangeNamesOfEachRecord() throws Exception {
        List<String> out = list("");
        assertTrue(out.contains("row 0: id=801 salaryadjfile=1001 entryentity=[8011] standarditem=11 calctype=3 "
            + "salargrel={\"41\":[51]} salarystd=400 amountstdrangeshow=G1-R1 amountstdrangeshowafter=G2-R1~G2-R2"));
        assertTrue(out.get(out.size() - 1).endsWith(" amountstdrangeshow=G1-R1~G2-R1 amountstdrangeshowafter=G2-R1"));
    }
}
