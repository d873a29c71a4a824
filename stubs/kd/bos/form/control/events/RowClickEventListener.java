// Stand-in for the host platform: listens to row clicks on an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
