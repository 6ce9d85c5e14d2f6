package components.base.mapper;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

/**
 * XML mapping of objects through JAXB.
 */
public class XMLMapper {

	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private static JAXBContext getContext(Class<?> type) throws JAXBException {
		JAXBContext ctx = contexts.get(type);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(type);
			contexts.put(type, ctx);
		}
		return ctx;
	}

	public static void toXML(Object obj, OutputStream out) throws XMLStreamException, IOException {
		try {
			Marshaller m = getContext(obj.getClass()).createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(obj, out);
		} catch (JAXBException e) {
			throw new IOException("Unable to write XML of " + obj.getClass().getName() + ": " + e, e);
		}
	}

	public static byte[] toXML(Object obj) throws XMLStreamException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		toXML(obj, out);
		return out.toByteArray();
	}

	public static void toXMLFile(Object obj, String file) throws XMLStreamException, IOException {
		toXMLFileBuffered(obj, file, 8192);
	}

	public static void toXMLFileBuffered(Object obj, String file, int bufSize) throws XMLStreamException, IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), bufSize)) {
			toXML(obj, out);
		}
	}

	public static <T> T fromXML(InputStream in, Class<T> type) throws XMLStreamException, IOException {
		try {
			return getContext(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
		} catch (JAXBException e) {
			throw new IOException("Unable to read XML of " + type.getName() + ": " + e, e);
		}
	}

	public static <T> T fromXMLFile(String file, Class<T> type) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(file)) {
			return fromXML(in, type);
		}
	}

	public static void updateFromXMLFile(String file, Object target) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(file)) {
			updateFromXML(in, target);
		}
	}

	public static void updateFromXML(byte[] xml, Object target) throws XMLStreamException, IOException {
		updateFromXML(new ByteArrayInputStream(xml), target);
	}

	/**
	 * Reads the XML into a new object of the target's class and copies its mapped properties
	 * (not @XmlTransient) to the target; the target's other state stays as it is.
	 */
	public static void updateFromXML(InputStream in, Object target) throws XMLStreamException, IOException {
		Object loaded = fromXML(in, target.getClass());
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
				Method get = pd.getReadMethod();
				Method set = pd.getWriteMethod();
				if (get == null || get.isAnnotationPresent(XmlTransient.class)
						|| (set != null && set.isAnnotationPresent(XmlTransient.class)))
					continue;
				if (set != null) {
					set.invoke(target, get.invoke(loaded));
				} else if (Collection.class.isAssignableFrom(get.getReturnType())) {
					@SuppressWarnings("unchecked")
					Collection<Object> dst = (Collection<Object>) get.invoke(target);
					Collection<?> src = (Collection<?>) get.invoke(loaded);
					if (dst != null && src != null && dst != src) {
						dst.clear();
						dst.addAll(src);
					}
				}
			}
			for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)
							&& !Modifier.isTransient(mod) && !f.isAnnotationPresent(XmlTransient.class))
						f.set(target, f.get(loaded));
				}
			}
		} catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
			throw new IOException("Unable to update " + target.getClass().getName() + " from XML: " + e, e);
		}
	}
}
