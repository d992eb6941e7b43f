/*
 * Opens the variable-config form on seed records 1, 2 and 3 and checks the printed output. gettype
 * decides whether the entity and entity field are shown, cleared and locked. The tests also check
 * that the number must match a lowercase identifier format on submit and save, and that record 3
 * is exempt.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

public class AdjConfirmVarCfgEditTest {

    private static final String OPEN = "open hcdm_adjconfirmvarcfg "
        + "kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmVarCfgEdit pkid=";

    private static List<String> run(String... commands) throws Exception {
        return Runner.run(Arrays.asList(commands), new File("src/test/resources/adjconfirm"));
    }

    /** The source type decides which entity fields show and whether they can be changed. */
    @Test
    public void sourceTypeSetsEntityFields() throws Exception {
        // Record 1 opens with its entity locked and set to hcdm_adjapprperson. Setting gettype 1
        // must then hide both entity fields, and that is the last line printed.
        List<String> out = run("data seed.json", OPEN + "1", "print entity", "set gettype 1");
        assertTrue(out.contains("enable false: entity"));
        assertTrue(out.contains("entity=hcdm_adjapprperson"));
        assertEquals("visible false: entity,entityfield", out.get(out.size() - 1));

        // Record 2 opens with both fields hidden and null, and gettype 0 shows them again. Unlike
        // record 3, record 2 is never fully locked.
        out = run("data seed.json", OPEN + "2", "print entity entityfield", "set gettype 0");
        assertTrue(out.contains("visible false: entity,entityfield"));
        assertTrue(out.contains("entity=null"));
        assertTrue(out.contains("entityfield=null"));
        assertEquals("visible true: entity,entityfield", out.get(out.size() - 1));
        assertFalse(out.contains("enable false: number,entity,entityfield"));

        // Record 3 locks number, entity and entity field on open; the last test shows it saves
        // without the number check.
        out = run("data seed.json", OPEN + "3");
        assertTrue(out.contains("enable false: number,entity,entityfield"));
    }

    /** Switching to type "1" clears the entity and entity field, so no stale link is saved. */
    @Test
    public void typeOneClearsEntityFields() throws Exception {
        // The print runs after the gettype change handler, so it reads the values as the handler
        // left them.
        List<String> out = run("data seed.json", OPEN + "1", "set gettype 1", "print entity entityfield");
        assertTrue(out.containsAll(Arrays.asList("entity=null", "entityfield=null")));
    }

    /** A number that is no lowercase identifier cancels the save, unless the record is preset. */
    @Test
    public void numberMustBeLowercaseIdentifier() throws Exception {
        // "1abc" starts with a digit, so submit shows the tip and is cancelled. "abc_1" passes,
        // and save writes id 1.
        List<String> out = run("data seed.json", OPEN + "1", "set number 1abc", "op submit", "set number abc_1",
            "op save", "print number");
        assertTrue(out.contains("tip: “编码”仅支持小写字母、数字及下划线，且不能数字开头。"));
        assertTrue(out.contains("cancelled: submit"));
        assertTrue(out.contains("saved: hcdm_adjconfirmvarcfg id=1"));

        // Record 3 is saved without any number change and must not be cancelled.
        out = run("data seed.json", OPEN + "3", "op save");
        assertEquals("saved: hcdm_adjconfirmvarcfg id=3", out.get(out.size() - 1));
    }
}
