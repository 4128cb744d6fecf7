// Stand-in of the host platform (not the real one): a button; its click invokes the operation of the same key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {
    public Button(IFormView view, String key) { super(view, key); }

    @Override
    public void click() {
        super.click();
        view.invokeOperation(key);
    }
}
