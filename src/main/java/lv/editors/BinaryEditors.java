/*
 * Lets callers read and write an editor's binary value.
 */
package lv.editors;

public interface BinaryEditors {
	public void setValue(byte[] b);
	public byte[] getValue();

}
