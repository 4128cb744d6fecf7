// Stand-in of the host platform (not the real one): buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions { YesNo }
