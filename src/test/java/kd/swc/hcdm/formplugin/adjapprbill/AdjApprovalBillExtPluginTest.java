/*
 * Opens the approval bill with its plugin three times on one seed: bill 1 and bill 2 inside the
 * approval page, then bill 1 without a parent. The test checks the printed lines: both
 * approval-page opens print the same layout block, and only bill 1 follows it with the analysis
 * tab and form.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Runner;

/**
 * The bill inside the workflow's approval page (AdjApprovalBillExtPlugin, E1).
 */
public class AdjApprovalBillExtPluginTest {

    /**
     * Open command shared by the three runs; each run appends pkid and, in the approval page, the
     * parent.
     */
    private static final String OPEN = "open hcdm_adjapprbill kd.swc.hcdm.formplugin.adjapprbill.AdjApprovalBillExtPlugin";

    /** E1: the approval page's layout changes; a little-K scheme shows the analysis tab; elsewhere nothing. */
    @Test
    public void approvalPageLayoutAndAnalysis() throws Exception {
        List<String> out = Runner.run(Arrays.asList("data approvalpage.json", OPEN + " pkid=1 parent=wf_approvalpage_bac",
            OPEN + " pkid=2 parent=wf_approvalpage_bac", OPEN + " pkid=1"), new File("src/test/resources/adjapprbill"));
        List<String> layout = Arrays.asList("visible false: float_flexpanelap", "metadata flexpanelap: {\"s\":{\"m\":{\"t\":\"12px\"}}}",
            "metadata flexpanelap12: {\"bc\":\"#ebeef2\"}", "sent: wf_approvalpage_bac");
        // Indices 2 to 5 hold the first open's layout lines, and indices 6 to 9 hold bill 1's
        // analysis lines.
        assertEquals(layout, out.subList(2, 6));
        assertEquals(Arrays.asList("visible true: tabpageap_biztab,flexpanelap_bizpanel",
            "metadata tabpageap_biztab: {\"text\":{\"localeValue\":\"智能分析\"}}",
            "form opened: hcdm_littlekanalysis in flexpanelap_bizpanel {\"billid\":1,\"source\":\"ADJAPPROVEBILL\"}",
            "sent: wf_approvalpage_bac"), out.subList(6, 10));
        // Bill 2 repeats the layout without analysis lines; the size of 16 leaves no more lines
        // for the open without a parent.
        assertEquals(layout, out.subList(11, 15));
        assertEquals(16, out.size());
    }
}
