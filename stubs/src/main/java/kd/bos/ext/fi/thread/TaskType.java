// Stand-in for the platform's task kinds: names only; every kind runs on the same pool.
package kd.bos.ext.fi.thread;

public enum TaskType {
    BD_BIZHAPPENUTILS_ISEXISTWRAP,
    FIBD_ACCOUNT_HEALTH_CHECK_TASK,
    FIBD_IMC_DATA_REBUILD_TASK,
    GL_COMMON_ASYNC_TASK
}
