// Stand-in of the host platform (not the real one): kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes { Default }
