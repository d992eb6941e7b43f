/*
 * Stand-in of the platform's kinds of metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
