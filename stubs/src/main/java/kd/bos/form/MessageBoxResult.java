// Stand-in of the host platform (not the real one): answers to a confirm box.
package kd.bos.form;

public enum MessageBoxResult { Yes, No }
