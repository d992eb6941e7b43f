/*
 * Stand-in of the platform's page cache: text values kept per form for as long as the form is open.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
