/*
 * The kind of data permission asked for when listing the organizations a user may work on.
 */
package kd.fi.bd.util;

public enum PermissonType {
    VIEW
}
