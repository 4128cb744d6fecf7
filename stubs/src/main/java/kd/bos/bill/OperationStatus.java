// Stand-in of the host platform (not the real one): status of a form.
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
