/*
 * Stand-in of the platform's plugin base of base-data forms: the form plugin base, nothing more is
 * called.
 */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
