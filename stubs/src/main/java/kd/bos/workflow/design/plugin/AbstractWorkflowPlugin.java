/*
 * Stand-in of the workflow's base of form plugins: a form plugin that the workflow's pages (such
 * as the approval page) run for the bill they show.
 */
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {
}
