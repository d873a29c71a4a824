// Stand-in for the host platform: a field type named by layouts.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
