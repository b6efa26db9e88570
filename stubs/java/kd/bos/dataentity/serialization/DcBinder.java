/*
 * Stand-in for the platform's data contract binder: the type that a serialized text binds to.
 */
package kd.bos.dataentity.serialization;

public class DcBinder {

	private final Class<?> rootType;

	public DcBinder(Class<?> rootType) {
		this.rootType = rootType;
	}

	public Class<?> getRootType() {
		return rootType;
	}
}
