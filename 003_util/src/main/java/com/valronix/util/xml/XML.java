/*
 * Writes and reads objects as XML through JAXB.
 */
package com.valronix.util.xml;

import com.valronix.util.exception.ResourceError;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class XML {
  public static <T> void write(Class<T> cls, T value, OutputStream output) {
    try {
      Marshaller marshaller = JAXBContext.newInstance(cls).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      marshaller.marshal(value, output);
    } catch (JAXBException e) {
      throw new ResourceError("Could not write " + cls.getSimpleName() + " as XML: " + e, e);
    }
  }

  /**
   * Reads a {@code cls} from {@code input}; {@code name} names the input in errors. A value that an
   * adapter cannot convert fails the read.
   */
  public static <T> T read(Class<T> cls, String name, InputStream input) {
    try {
      Unmarshaller unmarshaller = JAXBContext.newInstance(cls).createUnmarshaller();
      unmarshaller.setEventHandler(event -> event.getLinkedException() == null);
      return cls.cast(unmarshaller.unmarshal(input));
    } catch (JAXBException e) {
      throw new ResourceError("Could not read XML from " + name + ": " + e, e);
    }
  }
}
