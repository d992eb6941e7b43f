/*
 * Stand-in of the salary platform's base-data edit plugin base; it adds nothing to the form plugin
 * base that the plugins here call.
 */
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCDataBaseEdit extends AbstractFormPlugin {
}
