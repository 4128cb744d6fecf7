// Stand-in of the host platform (not the real one): opens a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
