/*
 * Stand-in for the host platform's message levels: a warning lets a bill go on, an error or a
 * fatal error stops it.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
