// Small replacement for the Fotoapparat camera library: picks one of the camera's available values, or null.
package io.fotoapparat.selector;

import java.util.List;

public interface Selector<T> {
    T select(List<T> available);
}
