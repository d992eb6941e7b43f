/*
 * Stand-in of the platform's form plugin interface: what a form's plugins are.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
