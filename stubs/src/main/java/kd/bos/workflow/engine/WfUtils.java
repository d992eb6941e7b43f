/*
 * Stand-in of the workflow's utilities: prompt words in the user's language.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public final class WfUtils {

    private WfUtils() {
    }

    public static LocaleString getPromptWordLocaleString(String text, String resourceId, String project) {
        return new LocaleString(ResManager.loadKDString(text, resourceId, project));
    }
}
