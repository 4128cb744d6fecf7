// Stand-in of the host platform (not the real one): a message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
