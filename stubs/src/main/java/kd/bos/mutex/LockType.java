// Stand-in for the platform's lock type choice; the in-process lock table has only one kind.
package kd.bos.mutex;

public enum LockType {
    Auto
}
