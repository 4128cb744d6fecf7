// Stand-in of the host platform (not the real one): how serious an operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
