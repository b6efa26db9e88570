/*
 * Stand-in for the platform's XML data serializer: the text is java.beans XML (XMLDecoder) of an
 * object of the binder's type. With setColloctionIgnorePKValue(true) the data objects in the
 * object's collections lose their ids.
 */
package kd.bos.dataentity.serialization;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class DcxmlSerializer {

	private final DcBinder binder;
	private boolean colloctionIgnorePKValue;

	public DcxmlSerializer(DcBinder binder) {
		this.binder = binder;
	}

	public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
		this.colloctionIgnorePKValue = colloctionIgnorePKValue;
	}

	public Object deserializeFromString(String xml, Object entity) throws ReflectiveOperationException {
		Object result;
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null,
				e -> {
					throw new IllegalArgumentException(e.getMessage(), e);
				}, binder.getRootType().getClassLoader())) {
			result = binder.getRootType().cast(decoder.readObject());
		}
		if (colloctionIgnorePKValue) {
			for (Method getter : result.getClass().getMethods()) {
				if (getter.getParameterCount() == 0 && Collection.class.isAssignableFrom(getter.getReturnType())) {
					for (Object item : (Collection<?>) getter.invoke(result)) {
						if (item instanceof DynamicObject) {
							((DynamicObject) item).set("id", null);
						}
					}
				}
			}
		}
		return result;
	}
}
