// Stand-in of the host platform (not the real one): ways of showing a form.
package kd.bos.form;

public enum ShowType { Floating, InContainer, Modal }
