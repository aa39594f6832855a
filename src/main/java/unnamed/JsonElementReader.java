/*
 * Wraps a kotlinx SerialDescriptor and forwards each call to it, exposing only the element count,
 * names, annotations and kind that the JSON name checks read.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.List;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialKind;

// What the JSON code reads of a descriptor's elements.
public final class JsonElementReader {
    private final SerialDescriptor descriptor;

    public JsonElementReader(SerialDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public int getElementsCount() {
        return descriptor.getElementsCount();
    }

    public List<Annotation> getElementAnnotations(int index) {
        return descriptor.getElementAnnotations(index);
    }

    public String getElementName(int index) {
        return descriptor.getElementName(index);
    }

    public SerialKind getKind() {
        return descriptor.getKind();
    }

    @Override
    public String toString() {
        return descriptor.getSerialName();
    }
}
