// Stand-in for the platform's TCC parameter marker: what a Try carries to its participant.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
