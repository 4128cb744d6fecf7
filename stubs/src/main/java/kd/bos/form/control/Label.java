// Stand-in of the host platform (not the real one): a text label.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    private String text = "";

    public Label(IFormView view, String key) { super(view, key); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
