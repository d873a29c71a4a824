// Stand-in for the host platform: the user's answer to a message or confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
