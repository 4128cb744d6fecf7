// Stand-in of the host platform (not the real one): show parameter of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
