// Stand-in of the host platform (not the real one): listener called before a basedata field opens its F7 list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
