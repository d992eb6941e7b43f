/*
 * Stand-in of the platform's answer to "which organisations may the user act for": all of them,
 * or the listed ones.
 */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted organisation ids (every organisation when hasAllOrgPerm). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
