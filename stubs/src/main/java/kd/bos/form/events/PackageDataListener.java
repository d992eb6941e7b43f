/*
 * Stand-in of the platform's listener of grid cell packaging.
 */
package kd.bos.form.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent evt);
}
